/*
 * Holds app-wide constants: the shared preferences name and keys, message codes for Handler
 * messages, and server addresses.
 */
package com.elnofen.project.base;

public class IBJGlobal {
    //region 静态全局变量

    public static final String SP_NAME = "appData";
    public static final String KEY_MAIN_MODEL_DATA = "mainModelData";
    public static final String KEY_MAIN_MODEL_DATA_ID = "mainModelDataId";
    //Handler的消息码
    public static final int MSG_REFRESH_SHOW = 1;      //刷新view
    public static final int MSG_ENTER_EDITMODE = 11;      //进入编辑模式
    public static final int MSG_ENTER_EDIT = 12;      //修改编辑模式
    public static final int MSG_DELETE_LABEL = 4;      //删除标签

    public static final int MSG_SCROLLLAST_TOEDIT = 17;
    public static final int MSG_PRINT_LABEL = 99;      //打印标签
    public static final int MSG_PRINTQUICK_LABEL = 100;      //快速打印标签


    public static final int MSG_SHOW_VERTICAL = 101;
    public static final int MSG_SHOW_HORIZ = 102;
    public static final int MSG_SHOW_PRINTVIEW = 103;

    public static final int MSG_SHOW_QQ_WX = 105;

    /**
     * Read once, when the class loads, from the "ibj.urlServer" system property, with a fixed
     * default when the property is unset.
     */
    public static final String UrlServer = System.getProperty("ibj.urlServer", "http://203.0.113.10:10020"); // 服务器地址
    /**
     * Built from UrlServer at class load, so changing the property later does not affect it.
     */
    public static final String UrlUserProcol = UrlServer + "/html/UserProtocol.html"; //用户协议
    public static final String UrlPrivacyPolicy = UrlServer + "/html/PrivacyPolicy.html"; //隐私政策
}
