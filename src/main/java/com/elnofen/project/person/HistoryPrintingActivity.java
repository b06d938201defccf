/*
 * Lists a user's saved print works fetched from the server and lets the user clear them all or
 * pick one. Each load runs on a background thread and parses the response on the main thread into
 * favoiterMouldList, the list the adapter shows. Picking a work copies its fields into public
 * static strings and finishes. A confirmed clear asks the server to delete everything. finish
 * always returns the adapter's current delete ids to the caller in the "deleteId" extra.
 */
package com.elnofen.project.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elnofen.project.R;
import com.elnofen.project.adapter.MoudleFavoiterListAdapter;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.utils.CustomDialog;
import com.elnofen.project.utils.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPrintingActivity extends Activity implements MoudleFavoiterListAdapter.MoudleFavoiterListenUpData,View.OnClickListener {
    /**
     * Filled by useLabels from the chosen work; being public static, the values remain after this
     * activity finishes.
     */
    public static String contextes, styles, sizes, areaes, styleNames, alignes, fontAddres, fontSizes, bolds, underlines,isVersion;


    private ListView lv_show_favorite_list;
    public List<Map<String, String>> favoiterMouldList;
    private MoudleFavoiterListAdapter favoiterListAdapter;
    /**
     * Static so onRestart and the adapter callbacks reuse the id read from the launching intent in
     * initData.
     */
    private static String userID;
    private TextView tv_delete_all;
    /**
     * Collects each loaded work id followed by a comma, e.g. ids 12 and 15 give "12,15,". It
     * reaches the adapter only after a successful clear.
     */
    private StringBuilder deleteIds = new StringBuilder();
    private ImageView iv_history_finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_printing);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the adapter already exists when the handler refreshes it.
        handler.sendEmptyMessage(0);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The list is emptied here, before the reload that refills it.
        favoiterMouldList.clear();
        if (userID != null){
            // Without a stored user id nothing is reloaded and the list stays empty.
            getFavoiterListData(userID);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {

        // If the intent has no "userID" extra this is null, and the request URL then carries the
        // text "null".
        userID = getIntent().getStringExtra("userID");
        lv_show_favorite_list = (ListView) findViewById(R.id.lv_show_favorite_list);
        favoiterMouldList = new ArrayList<>();
        // The fetch starts before the adapter exists. The adapter gets this same list instance, so
        // rows added later appear once the response notifies it.
        getFavoiterListData(userID);
        favoiterListAdapter = new MoudleFavoiterListAdapter(favoiterMouldList, this, this);
        lv_show_favorite_list.setAdapter(favoiterListAdapter);

        tv_delete_all = (TextView) findViewById(R.id.tv_delete_all);
        tv_delete_all.setOnClickListener(this);

        iv_history_finish = (ImageView) findViewById(R.id.iv_history_finish);
        iv_history_finish.setOnClickListener(this);
    }

    /**
     * The response is handled on the main thread, where the list is filled and the adapter told.
     * On failure the list keeps its previous contents.
     */
    private void getFavoiterListData(final String userid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                // The user id travels in the query string; the posted map stays empty.
                String url2 = IBJGlobal.UrlServer + "/works/list2?userID=" + userid;
                OkHttpUtil.post(url2, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the callback's thread before switching to the main
                        // thread, so the network read stays off the UI thread.
                        final String string = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Clearing first means a non-success code leaves the list
                                    // empty. A JSONException partway through keeps the rows parsed
                                    // so far but skips notifyDataSetChanged.
                                    favoiterMouldList.clear();
                                    JSONObject obj = new JSONObject(string);
                                    String code = obj.getString("code");
                                    String message = obj.getString("message");
                                    if (code.equals("10000")) {
                                        String works = obj.getString("works");
                                        JSONArray jsonArray = new JSONArray(works);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            Map<String, String> moudle = new HashMap<>();
                                            // getString and getBoolean throw JSONException when a
                                            // field is missing, which ends the loop for all
                                            // remaining works.
                                            JSONObject success = jsonArray.getJSONObject(i);
                                            String id = success.getString("id");
                                            String content = success.getString("content");
                                            String size = success.getString("size");
                                            String style = success.getString("style");
                                            String area = success.getString("area");
                                            String styleName = success.getString("styleName");
                                            String align = success.getString("align");
                                            String fontAddr = success.getString("fontAddr");
                                            String fontSize = success.getString("fontSize");
                                            String img = success.getString("img");
                                            boolean bold = success.getBoolean("bold");
                                            boolean vertical = success.getBoolean("vertical");
                                            boolean underline = success.getBoolean("underline");

                                            deleteIds.append(id);
                                            deleteIds.append(",");

                                            moudle.put("id", id);
                                            moudle.put("content", content);
                                            moudle.put("size", size);
                                            moudle.put("style", style);
                                            moudle.put("area", area);
                                            moudle.put("styleName", styleName);
                                            moudle.put("align", align);
                                            moudle.put("fontAddr", fontAddr);
                                            // The requesting user id is stored on every row
                                            // alongside the server fields.
                                            moudle.put("userid", userid);
                                            moudle.put("fontSize", fontSize);
                                            moudle.put("img", img);
                                            // Booleans are stored as the strings "true" or "false"
                                            // because each row is a string map.
                                            moudle.put("bold", String.valueOf(bold));
                                            moudle.put("vertical", String.valueOf(vertical));
                                            moudle.put("underline", String.valueOf(underline));

                                            favoiterMouldList.add(moudle);
                                        }
                                    } else {
                                        // Any code other than "10000" shows the server's own
                                        // message text.
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                    favoiterListAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map);
            }
        }).start();
    }

    /**
     * Asks the server to clear every saved work for userID. Only code "10000" empties the local
     * list and gives the adapter the collected ids. Any other code shows a retry toast and leaves
     * the list as it is, and a network failure is ignored without any message.
     */
    public void deleteAllMould(final String userID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map2 = new HashMap<>();
                map2.put("userID", userID);
                String url3 = IBJGlobal.UrlServer + "/works/clear";
                OkHttpUtil.post(url3, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String string = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    String code = jsonObject.getString("code");
                                    if (code.equals("10000")) {
                                        // Once the adapter holds deleteIds, finish returns these
                                        // ids to the caller in the "deleteId" extra.
                                        favoiterListAdapter.setDeleteIds(deleteIds);
                                        favoiterMouldList.clear();
                                        favoiterListAdapter.notifyDataSetChanged();
                                        Toast.makeText(HistoryPrintingActivity.this.getApplicationContext(), "清空成功！！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(HistoryPrintingActivity.this.getApplicationContext(), "清空失败 请重试！！", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map2);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the only one handled; it redraws the list view from favoiterMouldList.
            switch (msg.what) {
                case 0:
                    favoiterListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };


    @Override
    public void positive(int position) {
        if (position == 1) {
            favoiterMouldList.clear();
            handler.sendEmptyMessage(0);
        } else {
            getFavoiterListData(userID);
        }
    }


    @Override
    public void useLabels(String contextes, String styles, String sizes, String areaes, String styleNames, String alignes, String fontAddres, String fontSizes, String bold, String underlines, String isVersion) {
        HistoryPrintingActivity.contextes = contextes;
        HistoryPrintingActivity.styles = styles;
        HistoryPrintingActivity.sizes = sizes;
        HistoryPrintingActivity.areaes = areaes;
        HistoryPrintingActivity.styleNames = styleNames;
        HistoryPrintingActivity.alignes = alignes;
        HistoryPrintingActivity.fontAddres = fontAddres;
        HistoryPrintingActivity.fontSizes = fontSizes;
        HistoryPrintingActivity.bolds = bold;
        HistoryPrintingActivity.underlines = underlines;
        HistoryPrintingActivity.isVersion = isVersion;
        // Picking a label replaces the adapter's delete ids with "00000", so finish returns
        // "deleteId" as "00000" rather than ids from an earlier clear.
        StringBuilder builder = new StringBuilder().append("00000");
        favoiterListAdapter.setDeleteIds(builder);
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete_all:
                CustomDialog.Builder builder = new CustomDialog.Builder(HistoryPrintingActivity.this);
                builder.setMessage("清空后不可恢复 是否要进行清空标签的操作");
                builder.setTitle("清空标签");

                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirm button runs the clear. deleteAllMould starts
                                // its own thread, so this outer thread only hands off to it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteAllMould(userID);
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                break;
            case R.id.iv_history_finish:
                // The back icon goes through the overridden finish, so it also returns the delete
                // ids.
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        if (favoiterListAdapter !=null){
            Intent intent = new Intent();
            intent.putExtra("deleteId", favoiterListAdapter.getDeleteIds().toString());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
}
