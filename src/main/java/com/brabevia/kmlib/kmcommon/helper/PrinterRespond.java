/*
 * Names the kinds of reply a printer can send, such as an acknowledgement, battery level or buffer
 * size. Each has a Chinese label that toString returns instead of the constant name.
 */
package com.brabevia.kmlib.kmcommon.helper;

import android.support.annotation.NonNull;

/**
 * @ClassName: PrinterRespond
 * @Description: 打印机响应字符串
 */
public enum PrinterRespond {
    ACK("ACK应答"),
    VERSION("报告版本"),
    NAME("报告名称"),
    BATTERY("电量"),
    DENSITY("浓度"),
    SPEED("速度"),
    QUALITY("质量"),
    GAPTYPE("纸张类型"),
    DATASIZE("打印字节数"),
    BUFFERENOUGH("缓存够否"),
    BUFFERSIZE("缓存字节数"),
    CANCELED("打印取消"),
    TOTALBYTE("期望总字节");

    private String desp;

    private PrinterRespond(String desp) {
        this.desp = desp;
    }

    @NonNull
    @Override
    public String toString() {
        return this.desp;
    }
}
