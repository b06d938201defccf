/*
 * Receives WeChat login and share results through the inherited umeng callback, adding nothing to
 * creation.
 */
package com.elnofen.project.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/** 微信登录和分享的回执
 */
public class WXEntryActivity extends WXCallbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
