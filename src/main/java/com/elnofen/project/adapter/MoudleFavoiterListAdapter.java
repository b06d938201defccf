/*
 * Backs a list view of saved label entries, each a map of string fields, with one row per entry
 * showing the "img" picture, a delete button and a use button. Delete asks for confirmation, then
 * deleteMould sends userID and worksID to the server on background threads. On a "10000" reply it
 * records the id in deleteIds and reports positive(1) or positive(2) on the main thread. The use
 * button reads the entry's style fields and picks a font path into the static fontAddrs. It then
 * hands everything to useLabels. The adapter never removes entries from list itself.
 */
package com.elnofen.project.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elnofen.project.R;
import com.elnofen.project.utils.CustomDialog;
import com.elnofen.project.utils.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static com.elnofen.project.base.IBJGlobal.UrlServer;

public class MoudleFavoiterListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;
    /**
     * Static, so it is shared by every adapter instance and holds the font path chosen by the most
     * recent use-button click.
     */
    public static String fontAddrs;
    /**
     * Collects the ids of entries the server confirmed as deleted, each followed by a comma:
     * deleting 7 and then 12 yields "7,12,". It is only appended to on the main thread.
     */
    private StringBuilder deleteIds=new StringBuilder();
    /**
     * Set to true by the delete worker when the list held exactly one entry, and read by the
     * success callback to choose positive(1) over positive(2). Nothing here sets it back to false,
     * so once true it stays true for this instance.
     */
    private Boolean isFinish=false;

    private MoudleFavoiterListenUpData moudleFavoiterListenUpData;

    public MoudleFavoiterListAdapter(List<Map<String, String>> lists, Context contexts, MoudleFavoiterListenUpData moudleFavoiterListenUpData) {
        this.context = contexts;
        this.list = lists;
        this.moudleFavoiterListenUpData = moudleFavoiterListenUpData;
    }

    public StringBuilder getDeleteIds() {
        return deleteIds;
    }

    /**
     * Success callbacks append to whichever builder is current when they run, so replacing it
     * mid-request sends later ids to the new builder.
     */
    public void setDeleteIds(StringBuilder deleteIds) {
        this.deleteIds = deleteIds;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row views are recycled through ViewHolder, and both click listeners are reassigned on every
     * call so a reused row acts on its current position.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.favorite_list_item, null);
            holder.iv_show_favorite_list_background = (ImageView) view.findViewById(R.id.iv_show_favorite_list_background);
            holder.btn_favoiter_list_delete = (Button) view.findViewById(R.id.btn_favoiter_list_delete);
            holder.btn_favoiter_list_down = (Button) view.findViewById(R.id.btn_favoiter_list_down);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Glide.with(context).load(list.get(position).get("img")).into(holder.iv_show_favorite_list_background);

        holder.btn_favoiter_list_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                builder.setMessage("删除后不可恢复 是否要进行删除标签的操作");
                builder.setTitle("删除标签");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Runs off the click thread, but deleteMould starts its own thread again,
                        // so this one only reads the entry and sets isFinish.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The size check happens when the worker runs. isFinish is set
                                // after deleteMould returns, and that return comes right after it
                                // starts its thread, so the flag is only read once the server has
                                // replied.
                                if(list.size()==1){
                                    // Calling toString on a missing "userid" or "id" value throws
                                    // NullPointerException on this worker thread, and the request
                                    // is never sent.
                                    deleteMould(list.get(position).get("userid").toString(),list.get(position).get("id").toString());
                                    isFinish=true;
                                }else {
                                    deleteMould(list.get(position).get("userid").toString(),list.get(position).get("id").toString());
                                }
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        holder.btn_favoiter_list_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String contexts = list.get(position).get("content");
                final String style = list.get(position).get("style");
                final String size = list.get(position).get("size");
                final String area = list.get(position).get("area");
                final String styleName = list.get(position).get("styleName");
                final String align = list.get(position).get("align");
                final String fontAddr = list.get(position).get("fontAddr");
                final String vertical = list.get(position).get("vertical");
                // new File(null) throws NullPointerException, so every entry used here needs a
                // "fontAddr" value.
                File file = new File(fontAddr);
                if (file.exists()){
                    fontAddrs = fontAddr;
                }else {
                    // Fallback path, used when the stored font file no longer exists on disk.
                    fontAddrs = "fonts/DroidSansFallbackFull.ttf";
                }

                final String fontSize = list.get(position).get("fontSize");
                final String bold = list.get(position).get("bold");
                final String underline = list.get(position).get("underline");
                // The click already runs on the main thread; posting only defers useLabels until
                // the current click handling finishes.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        moudleFavoiterListenUpData.useLabels(contexts,style,size,area,styleName,align,fontAddrs,fontSize,bold,underline,vertical);
                    }
                });
            }
        });


        return view;

    }


    public class ViewHolder {
        ImageView iv_show_favorite_list_background;
        Button btn_favoiter_list_delete;
        Button btn_favoiter_list_down;
    }

    /**
     * useLabels receives the entry's label settings. positive gets 1 when the deleted entry was
     * the last one and 2 otherwise.
     */
    public interface MoudleFavoiterListenUpData {
        void useLabels(String content,String style, String size,String area,String styleName,String align,String fontAddr,String fontSize, String bold, String underline, String vertical);
        void positive(int isFinish);
    }


    /**
     * A network failure is ignored without notice. A reply whose code is anything but "10000"
     * shows a failure toast. A reply without a "code" field only prints a stack trace.
     */
    public void deleteMould(String userid,String id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> parmas=new HashMap<>();
                parmas.put("userID",userid);
                parmas.put("worksID",id);
                OkHttpUtil.post(UrlServer + "/works/delete", new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();
                        try {
                            JSONObject result = new JSONObject(json);
                            String code = result.getString("code");
                            if(code.equals("10000")){
                                // Toast, the callback and deleteIds are all handled on the main
                                // looper, so both writes to deleteIds come from one thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        deleteIds.append(id);
                                        deleteIds.append(",");
                                        if (isFinish){
                                            moudleFavoiterListenUpData.positive(1);
                                        }else {
                                            moudleFavoiterListenUpData.positive(2);
                                        }
                                        Toast.makeText(context, "删除成功！！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, parmas);
            }
        }).start();
    }


}
