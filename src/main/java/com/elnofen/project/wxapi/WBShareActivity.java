package com.elnofen.project.wxapi;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**  微 博 的 分享回执
 */
public class WBShareActivity extends WBShareCallBackActivity {
}
