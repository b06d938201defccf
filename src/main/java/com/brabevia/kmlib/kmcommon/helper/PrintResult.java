/*
 * Enumerates printer states and print outcomes, each with a Chinese description that toString
 * returns in place of the constant name. Two static lookups turn a numeric status code from one of
 * two code tables, T10 and T20, into a constant. Any code a table does not list falls back to
 * Other. The lookups return only constants from IsOK through KMIP_NOPAPER, or Other.
 */
package com.brabevia.kmlib.kmcommon.helper;

import android.support.annotation.NonNull;

/**
 * @ClassName: PrintResult
 * @Description: 打印机状态/打印结果
 */
public enum PrintResult {
    IsOK("就绪"),
    KMIP_ISPRINTING("正在打印"),
    KMIP_ISROTATING("正在旋转"),
    KMIP_NOJOB("空闲"),
    KMIP_PAGENOTREADY("打印页未准备好"),
    KMIP_ENVNOTREADY("封面未准备好"),
    KMIP_VOLTOOLOW("电压太低"),
    KMIP_VOLTOOHIGH("电压太高"),
    KMIP_TPHNOTFOUND("打印头未找到"),
    KMIP_TPHTOOHOT("打印头太热"),
    KMIP_COVEROPENED("盖子打开"),
    KMIP_TPHOPENED("打印头未锁定"),
    KMIP_NOPAPER("缺纸"),
    ERR_BTADAPTER("蓝牙适配器错误"),
    ERR_BTNOFOUND("蓝牙未找到"),
    ERR_NOTSUPPORT("不支持的打印机"),
    ERR_NOPRINTER("未选择打印机"),
    Other("未知"),
    TIMEOUT("超时"),
    IsNoWork("空作业"),
    ERR_RUNERROR("运算错误"),
    ERR_PARAMS("参数错误"),
    ERR_BITMAP("图片文件不存在"),
    NoRespond("未响应"),
    Connecting("正在联接"),
    Connected("已经连接"),
    Connected2(""),
    Printing("正在打印"),
    Working("正在工作"),
    Disconnected("打印机未联接"),
    Fail("失败"),
    Success("成功"),
    StateCodeError(""),
    IsPrintSuccess("");

    /**
     * Display text fixed by the constructor. Because toString returns it, logging or string
     * concatenation of a constant shows this text rather than the constant's name.
     */
    private String desp;
    private PrintResult(String desp) {
        this.desp = desp;
    }

    @NonNull
    @Override
    public String toString() {
        return this.desp;
    }

    /**
     * Maps a T10 status code by exact match. For example, 33 gives KMIP_TPHTOOHOT, while 3 or 12
     * have no case and give Other.
     */
    public static PrintResult fromT10(int code) {
        switch (code) {
            case 0:
                return IsOK;
            case 1:
                return KMIP_ISPRINTING;
            case 2:
                return KMIP_ISROTATING;
            case 10:
                return KMIP_NOJOB;
            case 11:
                return KMIP_PAGENOTREADY;
            case 20:
                return KMIP_ENVNOTREADY;
            case 30:
                return KMIP_VOLTOOLOW;
            case 31:
                return KMIP_VOLTOOHIGH;
            case 32:
                return KMIP_TPHNOTFOUND;
            case 33:
                return KMIP_TPHTOOHOT;
            case 34:
                return KMIP_COVEROPENED;
            case 35:
                return KMIP_NOPAPER;
            case 36:
                return KMIP_TPHOPENED;
            default:
                return Other;
        }
    }

    /**
     * Maps a T20 status code. This table uses other numbers for the same conditions: no paper is 1
     * here but 35 in fromT10, and the unlisted 3 gives Other.
     */
    public static PrintResult fromT20(int code) {
        switch (code) {
            case 0:
                return IsOK;
            case 1:
                return KMIP_NOPAPER;
            case 2:
                return KMIP_TPHTOOHOT;
            case 4:
                return KMIP_TPHOPENED;
            case 5:
                return KMIP_COVEROPENED;
            default:
                return Other;
        }
    }
}
