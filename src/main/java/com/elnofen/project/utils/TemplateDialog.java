/*
 * Shows a bottom-sheet picker that walks a three-level mould catalogue: first-level groups,
 * second-level size rows as their children, and a list of styles, each with an image URL and a
 * crop rectangle. Each level is fetched with a POST started from a new thread, and the response is
 * parsed on the main looper through the handler into lists the adapters display. Each level then
 * loads the next one from its first entry. Tapping a child stores its size in the static
 * bitmapSize and reloads the styles. Tapping a style hands its url, name, size and crop values to
 * the registered ClickListener and closes the dialog.
 */
package com.elnofen.project.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.elnofen.project.R;
import com.elnofen.project.adapter.ListViewMouldSizeAdapter;
import com.elnofen.project.adapter.ListViewMouldStyleAdapter;
import com.elnofen.project.adapter.MyExpandableListViewAdapter;
import com.elnofen.project.base.IBJGlobal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDialog extends Dialog {
    /**
     * Static, so the value is shared by every TemplateDialog instance. It is set both by a child
     * click and by each second-level response, and is passed on to the listener as the size.
     */
    public static String bitmapSize;
    /**
     * First-level rows with keys id and name. It is handed to the tree adapter in onCreate, and
     * rows are only appended on the main thread.
     */
    private List<Map<String,String>> dataListFirstLevelList=new ArrayList<>();
    /**
     * Second-level rows with keys id, name and size. It holds only the children of the group
     * loaded last and is cleared before each refill.
     */
    private List<Map<String,String>> dataListSecondaryList=new ArrayList<>();
    /**
     * Style rows with keys name, url, left, top, right and bottom. All values are stored as
     * strings even though the map is typed to Object.
     */
    private List<Map<String,Object>> dataListStyle=new ArrayList<>();
    private ExpandableListView expandableListView;
    private MyExpandableListViewAdapter myExpandableListViewAdapter;
    private BaseAdapter viewMouldStyleAdapter;
    private ListView lv_show_mould_style;
    private String switchImgUrl="";
    /**
     * May stay null; a style tap then only dismisses the dialog.
     */
    private ClickListener clickListener;
    public TemplateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    /**
     * Network callbacks run on OkHttp worker threads, so they post their work here instead of
     * touching the lists and adapters; this handler runs on the main looper, where adapter
     * refreshes must happen. Message 1 refreshes the size tree.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    myExpandableListViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Uses the ActionSheetDialogStyle theme, which works with the bottom placement set in show().
     */
    public TemplateDialog(Context context) {
        this(context, R.style.ActionSheetDialogStyle);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_blank);
        Window dialogWindow = getWindow();
        // Returning here skips all view lookup, so no adapters or listeners get attached.
        if (dialogWindow == null) {
            return;
        }
        /**------获取控件--------*/
        expandableListView = (ExpandableListView) findViewById(R.id.test_mould_size);
        // Starts an asynchronous fetch, so the lists are usually still empty when the adapter is
        // built and the first group is expanded below; data arrives later through the handler.
        getMouldFirstLevelList();
        /**-----去掉分组图标---*/
        expandableListView.setGroupIndicator(null);
        // The adapter receives both row lists, so later changes to those lists reach the tree
        // through notifyDataSetChanged.
        myExpandableListViewAdapter=new MyExpandableListViewAdapter(dataListFirstLevelList,dataListSecondaryList,getContext());
        expandableListView.setAdapter(myExpandableListViewAdapter);
        /**-----父界面默认展开-----*/
        expandableListView.expandGroup(0);
        MyExpandableListViewAdapter.changeSelected(0);
        MyExpandableListViewAdapter.changeSelectedOne(0);
        /**-------ExpandableListView点击事件--------*/
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view,
                                        int groupPosition, long id) {
                // Group clicks reload the second level only once the first-level list has arrived.
                if (dataListFirstLevelList.size() > 0) {
                    // groupPosition indexes dataListFirstLevelList. String.valueOf turns a missing
                    // id into the text "null" instead of throwing.
                    MyExpandableListViewAdapter.changeSelectedOne(groupPosition);
                    HashMap<String, String> firstLevelMap = (HashMap<String, String>) dataListFirstLevelList.get(groupPosition);
                    String firstId = String.valueOf(firstLevelMap.get("id"));
                    getMouldSecondaryList(firstId);
                }
                // Returning false keeps the default expand or collapse behaviour, which in turn
                // fires the expand listener below.
                return false;
            }
        });
        /**----展开某个子项时,默认关闭其它子项---*/
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition) {
                /**---获取分组数量----*/
                int groupCount = expandableListView.getExpandableListAdapter().getGroupCount();
                for (int i=0; i < groupCount; i++) {
                    if (i != groupPosition) {
                        if (expandableListView.isGroupExpanded(i)) {
                            expandableListView.collapseGroup(i);
                        }
                    }
                }
            }
        });
        /**-----监听孩子的点击事件----*/
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {
                // childPosition indexes dataListSecondaryList, which matches the open group only
                // because a group click reloads that list.
                MyExpandableListViewAdapter.changeSelected(childPosition);
                // Message 1 makes the handler redraw the tree, so the new child selection shows.
                handler.sendEmptyMessage(1);
                HashMap<String, String> secondaryMap = (HashMap<String, String>) dataListSecondaryList.get(childPosition);
                String secondaryId = String.valueOf(secondaryMap.get("id"));
                bitmapSize= String.valueOf(secondaryMap.get("size"));
                // The old styles are dropped at once, but the style list view is only notified
                // when the new response is parsed.
                dataListStyle.clear();
                getMouldStyleThreeLevelList(secondaryId);
                // Returning true marks the child click as handled.
                return true;
            }
        });
        /**<!--模具样式展示------>*/
        lv_show_mould_style=(ListView) findViewById(R.id.lv_show_mould_style);
        viewMouldStyleAdapter=new ListViewMouldStyleAdapter(dataListStyle,getContext());
        lv_show_mould_style.setAdapter(viewMouldStyleAdapter);
        lv_show_mould_style.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the style adapter hands back the HashMap rows built in
                // getMouldStyleThreeLevelList.
                HashMap<String,Object> itemAtPositionMap=(HashMap<String, Object>) lv_show_mould_style.getItemAtPosition(position);
                if (itemAtPositionMap!=null){
                    // String.valueOf turns any absent key into the text "null", so the listener
                    // never receives a Java null here.
                    String name=(String.valueOf(itemAtPositionMap.get("name")));
                    String url = (String.valueOf(itemAtPositionMap.get("url")));
                    switchImgUrl=url;
                    String left = (String.valueOf(itemAtPositionMap.get("left")));
                    String top = (String.valueOf(itemAtPositionMap.get("top")));
                    String right = (String.valueOf(itemAtPositionMap.get("right")));
                    String bottom = (String.valueOf(itemAtPositionMap.get("bottom")));
                    if (clickListener != null) {
                        clickListener.itemClick(url,name,bitmapSize,left,top,right,bottom);
                    }
                }
                // Runs even when no row map was found, so any item tap closes the dialog.
                dismiss();
            }
        });
    }
    /**
     * Loads the first level. The POST is made from a new thread. Its callback reads the body, and
     * the parsing and list changes are posted to the main-looper handler so they never race with
     * the adapters.
     */
    private void getMouldFirstLevelList(){
        Thread getMouldFirstLevelThread=new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                // Sent with an empty parameter map; the catalogue needs no arguments at this
                // level.
                OkHttpUtil.post(IBJGlobal.UrlServer + "/model/list/one", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the callback thread, and only the resulting string
                        // crosses to the main thread.
                        String data = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ListViewMouldSizeAdapter.changeSelected(0);
                                    JSONArray mouldArray = new JSONArray(data);
                                    // Rows are appended without clearing, so each call adds its
                                    // groups after any already present.
                                    for (int i = 0; i < mouldArray.length(); i++) {
                                        Map<String, String> hashMap = new HashMap<>();
                                        JSONObject json_date = mouldArray.getJSONObject(i);
                                        String id = json_date.getString("id");
                                        String mouldName = json_date.getString("name");
                                        hashMap.put("id",id);
                                        hashMap.put("name",mouldName);
                                        dataListFirstLevelList.add(hashMap);
                                    }
                                    myExpandableListViewAdapter.notifyDataSetChanged();
                                    // Automatically loads the children of the first group. On an
                                    // empty array, getJSONObject(0) throws JSONException, which is
                                    // caught, and no second-level load starts.
                                    JSONObject secondJsonData = mouldArray.getJSONObject(0);
                                    String firstId=secondJsonData.getString("id");
                                    getMouldSecondaryList(firstId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map);
            }
        });
        getMouldFirstLevelThread.start();
    }
    /**
     * Loads the children of one group. The group id goes into the query string; for example, id 7
     * gives ".../model/list/two?id=7".
     */
    private void getMouldSecondaryList(String firstId){
        Thread getMouldSecondaryThread=new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                OkHttpUtil.post(IBJGlobal.UrlServer + "/model/list/two?id="+firstId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String data = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Selection returns to the first child because the child list
                                    // is being replaced.
                                    MyExpandableListViewAdapter.changeSelected(0);
                                    dataListSecondaryList.clear();
                                    JSONArray secondaryMouldArray = new JSONArray(data);
                                    for (int i = 0; i < secondaryMouldArray.length(); i++) {
                                        Map<String, String> hashMap = new HashMap<>();
                                        JSONObject json_date = secondaryMouldArray.getJSONObject(i);
                                        String id = json_date.getString("id");
                                        String mouldName = json_date.getString("name");
                                        String size = json_date.getString("size");
                                        hashMap.put("id",id);
                                        hashMap.put("name",mouldName);
                                        hashMap.put("size",size);
                                        dataListSecondaryList.add(hashMap);
                                    }
                                    myExpandableListViewAdapter.notifyDataSetChanged();
                                    // The first child's size becomes bitmapSize and its styles
                                    // load at once, so the size matches the first child until
                                    // another child is tapped. An empty array throws here and
                                    // leaves the styles unchanged.
                                    JSONObject threeLevelSecondJsonData = secondaryMouldArray.getJSONObject(0);
                                    String secondId=threeLevelSecondJsonData.getString("id");
                                    bitmapSize=threeLevelSecondJsonData.getString("size");
                                    getMouldStyleThreeLevelList(secondId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map);
            }
        });
        getMouldSecondaryThread.start();
    }
    /**
     * Loads the styles for one second-level id and replaces dataListStyle on the main thread.
     */
    private void getMouldStyleThreeLevelList(String secondId){
        Thread getMouldStyleThreeLevelThread=new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                OkHttpUtil.post(IBJGlobal.UrlServer + "/model/list/three?id="+secondId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String data = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The list is cleared before parsing. If parsing fails midway,
                                    // the rows added so far stay, but the list view is not
                                    // notified.
                                    dataListStyle.clear();
                                    JSONArray threeLevelArray = new JSONArray(data);
                                    for (int i = 0; i < threeLevelArray.length(); i++) {
                                        Map<String, Object> hashMap = new HashMap<>();
                                        JSONObject json_date = threeLevelArray.getJSONObject(i);
                                        String name = json_date.getString("name");
                                        String url = json_date.getString("url");
                                        String area = json_date.getString("area");
                                        // For example, area "10,20,110,220" gives left "10", top
                                        // "20", right "110" and bottom "220", all kept as strings.
                                        // With fewer than four parts, split.get throws
                                        // IndexOutOfBoundsException, which the JSONException catch
                                        // does not handle.
                                        List<String> split= Arrays.asList(area.split(","));
                                        /*裁切图层数据*/
                                        String left = split.get(0);
                                        String top = split.get(1);
                                        String  right = split.get(2);
                                        String  bottom = split.get(3);
                                        hashMap.put("name",name);
                                        hashMap.put("url",url);
                                        hashMap.put("left",left);
                                        hashMap.put("top",top);
                                        hashMap.put("right",right);
                                        hashMap.put("bottom",bottom);
                                        dataListStyle.add(hashMap);
                                    }
                                    // Refreshes the style list only after every row parsed.
                                    viewMouldStyleAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, map);
            }
        });
        getMouldStyleThreeLevelThread.start();
    }

    /**
     * 通过图片网络地址获取bitmap
     */
    public static Bitmap returnBitMap(String url) {

        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            // The failure is only logged, and null is returned to the caller.
            Clog.v("获取图片：" + url + "->" + e.getMessage());
        }

        return bitmap;
    }
    /**
     * Receives the chosen style. size is the current bitmapSize, and left, top, right and bottom
     * are the crop values exactly as they appear in the server's area text.
     */
    public interface ClickListener {
        void itemClick(String url, String name, String size, String left, String top, String right, String bottom);
    }

    //* 设置窗口显示
    @Override
    public void show() {
        // The window attributes are changed after super.show(), once the window is showing, so the
        // sizing below takes effect.
        super.show();
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Half the screen height; for example, a 1920-pixel-tall screen gives a 960-pixel dialog,
        // pinned to the bottom at full width.
        lp.height = CommonUtils.getInstance().getScreenHeight(getContext())/2;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        this.setCanceledOnTouchOutside(true);
    }

    /* 设置点击事件 */
    public TemplateDialog setClickListener(ClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
