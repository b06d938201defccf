/*
 * Abstract Activity base that sets up each screen and handles the back key, touch-to-dismiss
 * keyboard, toolbar and update checks. onCreate finishes any instance that is not its task root.
 * Otherwise it registers the activity with KMApplication, locks portrait orientation, sets the
 * layout, then calls initView and loadItemPosition in that order. saveItemPosition runs in
 * onDestroy. The two version checks post the app version to the server on a background thread and
 * differ only in whether an up-to-date reply shows a toast.
 */
package com.elnofen.project.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.elnofen.project.R;
import com.elnofen.project.progressdialog.DialogUntils;
import com.elnofen.project.utils.OkHttpUtil;
import com.elnofen.project.utils.PublicMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:封装Activity实现Activity的基本功能
 */

public abstract class BaseActivity extends Activity {
    /**
     * Set to this activity in onCreate; the version-check callbacks pass it to DialogUntils.
     */
    protected Context mContext;
    /**
     * Time of the last "press again" prompt. It starts at 0, so the first back press always shows
     * the prompt.
     */
    private long mExitTime;

    /**
     * 初始化事件
     */
    protected abstract void initView();

    /**
     * Called from onDestroy, including for instances that onCreate finished early.
     */
    protected abstract void saveItemPosition();

    /**
     * Called at the end of onCreate, after initView.
     */
    protected abstract void loadItemPosition();

    protected abstract void enterEditor();

    /**
     * Called when a touch outside the focused view hides the keyboard.
     */
    protected abstract void leaveEditor();

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-root instance returns here before setContentView, so initView and loadItemPosition
        // never run for it.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        KMApplication.SetcurrentActivity(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;
        UnitConvert.init(this);
        ImmersionBar.with(this).statusBarDarkFont(false).init();
        // The layout is inflated before initView, so its views exist when subclasses look them up
        // there.
        setContentView(getLayoutId());
        initView();

        loadItemPosition();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering again on resume makes this activity current again after another one was in
        // front.
        KMApplication.SetcurrentActivity(this);
    }


    /**
     * 重写返回键 隐藏APP
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Example: with mExitTime at 10000, a press at 11500 is 1500 ms later, so it sends the
            // user home. A press at 13000 shows the prompt again and stores 13000.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                KMToast.show("再按一次退出程序");
                mExitTime = System.currentTimeMillis();
            } else {
                // Goes to the home screen without finishing, so the activity stays in the
                // background.
                Intent home = new Intent();  //这几句代码模拟Home键跳到手机桌面
                home.setAction(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            // Consuming the back key here skips the default back handling for hardware key
            // presses.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    //region 触摸其他界面失去焦点
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is inspected, and every event is still passed to super so views receive
        // it as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            Clog.v("窗口点击：" + "焦点在" + v);
            if (v != null && PublicMethod.isShouldHideKeyboard(v, event)) {
                // leaveEditor runs only when the focused view has a window token, together with
                // hiding the keyboard.
                if (null != v.getWindowToken()) {
                    hideKeyboard(v.getWindowToken());
                    leaveEditor();
                }
            }
        }
        return super.dispatchTouchEvent(event);

    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays open.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy, and also for instances finished early in onCreate.
        saveItemPosition();
    }

    /**
     * Toolbar参数设置
     *
     * @param title_res
     */
    protected void initToolbar(@StringRes int title_res, Boolean leftEnable) {
        initToolbar(getString(title_res), leftEnable);
    }

    @Override
    public Resources getResources() {
        // Every call overwrites the resource configuration with defaults, so a system font scale
        // such as 1.3 is reset to 1.0 for this activity.
        Resources resources = super.getResources();//防止系统字体影响做出的改变
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * The layout must contain toolbar_tv_title and toolbar; if either is missing, findViewById
     * returns null and the next call throws.
     */
    protected void initToolbar(String str_title, Boolean leftEnable) {
        TextView ttValue = findViewById(R.id.toolbar_tv_title);
        ttValue.setText(str_title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Pushes the toolbar down by the status bar height. Each call adds the height again, so
        // calling this twice doubles the offset.
        params.setMargins(params.leftMargin, params.topMargin + ImmersionBar.getStatusBarHeight(BaseActivity.this), params.rightMargin, params.bottomMargin);
        if (leftEnable) {
            toolbar.setNavigationIcon(R.drawable.finish);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routing the navigation click through onBackPressed lets leftListener take
                    // over.
                    onBackPressed();
                }
            });

        }

    }

    /**
     * When a subclass sets this, it replaces the default back behaviour in onBackPressed.
     */
    protected OnNavigationOnClickListener leftListener;

    interface OnNavigationOnClickListener {
        void onNavigationClick();
    }

    @Override
    public void onBackPressed() {
        if (leftListener != null) {
            leftListener.onNavigationClick();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * 检测有无新版本
     */
    public void isNewVersion(final String userVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> parmas = new HashMap<>();
                parmas.put("version", userVersion);
                parmas.put("type", "1");
                OkHttpUtil.post(IBJGlobal.UrlServer + "/CheckVersion?", new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();
                        try {
                            JSONObject result = new JSONObject(json);
                            String isLatest = result.getString("isLatest");
                            if (isLatest.equals("true")) {
                                KMToast.show("当前版本为最新版本！！");
                            } else if (isLatest.equals("false")) {
                                String url = result.getString("url");
                                String version = result.getString("version");
                                String size = result.getString("size");
                                String msg = result.getString("msg");
                                DialogUntils.showDialogs(mContext, url, version, size, msg);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, parmas);
            }
        }).start();
    }
    /**
     * 检测有无新版本
     */
    public void isNewVersions(final String userVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("version", userVersion);
                parmas.put("type", "1");
                OkHttpUtil.post(IBJGlobal.UrlServer + "/CheckVersion?", new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String json = response.body().string();
                        try {
                            JSONObject result = new JSONObject(json);
                            String isLatest = result.getString("isLatest");
                            if (isLatest.equals("false")) {
                                String url = result.getString("url");
                                String version = result.getString("version");
                                String size = result.getString("size");
                                String msg = result.getString("msg");
                                DialogUntils.showDialogs(mContext, url, version, size, msg);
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
