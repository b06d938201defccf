/*
 * Updates printer firmware from bundled .bin assets over the open printer connection.
 * RequestUpdatePrinterSys starts a worker thread that checks the connection and picks the packet
 * size. It uses RequestUpdatePrinterCheck to find candidate files, lets the user choose one, then
 * runs doUpdateApp. doUpdateApp does a key handshake, a start command, chunked transfer with a
 * running CRC-32 and a stop command. All state is static and shared: the callback, the stop flag,
 * the packet settings and the checksums. Start must come before the loop, and the loop or the
 * file-name CRC must run before the stop command.
 */
package com.elnofen.project.printer;

import android.content.Context;
import android.content.DialogInterface;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMAssets;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;
import com.brabevia.printer.Bluetooth.crc32;

import java.util.ArrayList;
import java.util.List;

public class UpdateProc  {

    public static String assetVersion;

    /**
     * Replaced on every RequestUpdatePrinterSys call and null-checked before each report, so
     * progress and results go only to the latest caller.
     */
    private static UpgradeCallback m_callback;

    /**
     * The flag is only checked at fixed points between update steps; once the packet loop has
     * begun it runs to the end regardless.
     */
    public static void RequestUpdateStop() {
        m_bStopUpdate = true;
    }

    private static boolean m_bStopUpdate;
    /**
     * When true, files that are not newer are kept in the list, and extra confirmation dialogs
     * appear after the handshake and after the transfer.
     */
    private static boolean bDebug = false;   //是否显示调试信息
    /**
     * Keeps a file only if it is newer than the printer's reported version. Files whose names lack
     * the six underscore parts, or whose first and fourth parts differ from the printer's, are
     * kept untouched.
     */
    public static List<String> RequestUpdatePrinterCheck() {
        curVersion = KMGlobal.getPrintProc().m_printer.QueryVersionSync();
        String[] curF = curVersion.split("_");
        ArrayList<String> fileNames = KMAssets.getFiles("*.bin");
        for (int i = 0; i < fileNames.size(); ) {
            String[] vf = fileNames.get(i).split("\\.");   //去掉后缀
            String[] filename = vf[0].split("_");
            // Example: the printer reports "A_0102_0003_X" and the asset is
            // "A_0102_0004_X_CRC_1234ABCD.bin". The name splits into six parts, parts 0 and 3
            // match, part 1 is equal and "0004" > "0003", so the file stays.
            if (filename.length == 6 && curF.length == 4 && filename[0].equals(curF[0]) && filename[3].equals(curF[3])) {
                // The comparison is by characters, ignoring case, not by number, so "10" sorts
                // before "9".
                int compareTo = filename[1].compareToIgnoreCase(curF[1]);
                if (compareTo > 0) {
                    i++;
                    continue;
                } else if (compareTo == 0 && filename[2].compareToIgnoreCase(curF[2]) > 0) {
                    i++;
                    continue;
                }
                if (bDebug){
                    i++;
                }else {
                    fileNames.remove(i);  //不比当前版本新,删除
                }
            } else {
                //这里保留
                i++;
            }
        }
        return fileNames;

    }

    /**
     * Returns at once; all work, including the dialogs and the callbacks, happens on a new thread.
     * The stop flag is reset here, so an earlier RequestUpdateStop does not carry over.
     */
    public static void RequestUpdatePrinterSys(Context context, UpgradeCallback callback) {
        m_callback = callback;
        m_bStopUpdate = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!KMGlobal.getPrintProc().isPrinterOpen()) {
                    if (m_callback != null)
                        m_callback.onState(0, "未联接打印机");
                    return;
                }

                // For BLE, the payload is the library's packet size minus 8, sent with its delay.
                // Other links send 256-byte payloads with no pause. Both values stay in static
                // fields used by printer_update_loop.
                if (KMGlobal.getInstance().getDevice().getAddressType() == AddressType.BLE){
                    DATA_PACKET_MAXSIZE = PrinterBLE.BLEPCKSIZEUSED  - 8;
                    DATA_PACKET_DELAY = PrinterBLE.BLEPRINTDELAY;
                }else{
                    DATA_PACKET_MAXSIZE = 256;         //USB/网络, 不用延时
                    DATA_PACKET_DELAY = 0;
                }

                String fileName;
                List<String> versions = RequestUpdatePrinterCheck();
                if (versions.size() <= 0) {
                    if (m_callback != null)
                        m_callback.onState(0, "当前为最新版本 无需升级！！");
                    return;
                } else if (versions.size() > 1) {
                    String[] selectItems = new String[versions.size()];
                    versions.toArray(selectItems);
                    int sel = DialogSelect.ShowSync(context,
                            "选择升级文件", selectItems,
                            null);
                    if (sel < 0){
                        if (m_callback != null)
                            m_callback.onState(0, "取消选择固件升级文件");
                        return;
                    }

                    fileName = selectItems[sel];
                } else
                    fileName = versions.get(0);
                if (m_bStopUpdate)
                    return;
                doUpdateApp(context, fileName, 0);
            }
        }).start();

    }



    private static void doUpdateApp(Context context, String fileName, int update_type) {
        Clog.v("使用文件 %s 升级  %d", fileName, update_type );
        if (update_type != 0 && update_type != 1) {
            if (m_callback != null)
                m_callback.onState(0, "升级类型错误");
            return;
        }
        byte[] fileBytes = AssetsReader.loadFile(context, fileName);
        if (fileBytes == null) {
            if (m_callback != null)
                m_callback.onState(0, "读固件升级文件错误");
            Clog.v("读文件 %s 错误", fileName);
            return;
        }
        int total = fileBytes.length;
        Clog.v("文件长度为=%d", total);
        if (m_bStopUpdate)
            return;
        // "A_0102_0004_X_CRC_1234ABCD.bin" gives the version "A_0102_0004_X" and the CRC
        // "1234ABCD". The name must contain "_CRC_" followed by at least eight characters.
        String[] splitVerCrc = fileName.split("_CRC_");
        String verions = splitVerCrc[0];
        String crc = splitVerCrc[1].substring(0, 8);
        String text = "将升级" + upgradeTypeName(update_type) + "为版本：" + verions + ",CRC=" + crc;
        text += "\n继续吗？";
        int exit = DialogPrompt.Show(context,
                text);
        if (exit != DialogInterface.BUTTON_POSITIVE) {
            if (m_callback != null)
                m_callback.onState(0, "取消升级");
            return;
        }
        if (m_bStopUpdate || !KMGlobal.getPrintProc().isPrinterOpen()) {
            if (m_callback != null)
                m_callback.onState(0, "打印机已关闭，不能继续升级");
            return;
        }
        // The printer's challenge is encrypted with Des3 and sent back. An ACK of 0 within 3000 ms
        // means the printer accepted the key; anything else aborts.
        byte[] rnum = KMGlobal.getPrintProc().m_printer.QueryUpgradeCodeSync();
        Des3.printer_update_sec_setup();
        byte[] rnumc = Des3.printer_update_random_encrypt(rnum);
        KMGlobal.getPrintProc().m_printer.sendUpgrade(rnumc);
        int ack = KMGlobal.getPrintProc().m_printer.getACK(3000);
        if (m_bStopUpdate)
            return;
        if (bDebug && DialogPrompt.Show(context, "随机数为："
                + KMString.bytesToHexStr(rnum)
                + "\n验证码为：" + KMString.bytesToHexStr(rnumc)
                + "\n验证结果为：" + String.valueOf(ack) + "\n继续吗？") != DialogInterface.BUTTON_POSITIVE) {
            return;
        }

        if (ack != 0) {
            if (m_callback != null)
                m_callback.onState(0, "升级密钥验证错误");
            return;
        }
        if (m_bStopUpdate || !KMGlobal.getPrintProc().isPrinterOpen()) {
            if (m_callback != null)
                m_callback.onState(0, "打印机已关闭，不能继续升级");
            return;
        }
        //先把状态清掉
        clear_printer_status();
        // A zero-filled block is written first to clear status, then the start command tells the
        // printer the total length it should expect.
        if (printer_update_start(total) < 0) {
            if (m_callback != null)
                m_callback.onState(0, "打印机升级初始错误 !!!!");

            return;
        }

        if (m_callback != null)
            m_callback.onStartProgress(total, "开始传输");

        // onStartProgress gets the total byte count, and onProgress then reports the cumulative
        // bytes sent against it.
        if (printer_update_loop(fileBytes, total) < 0) {
            if (m_callback != null)
                m_callback.onState(0, "打印机升级文件传输错误 !!!!");

            return;
        }
        Clog.v("打印机升级文件传输 OK!");

        if (bDebug && DialogPrompt.Show(context, "升级内容传输完毕\n继续吗？") != DialogInterface.BUTTON_POSITIVE) {
            if (m_callback != null)
                m_callback.onState(0, "取消激活 !!!!");

            return;
        }
        if (!KMGlobal.getPrintProc().isPrinterOpen()) {
            if (m_callback != null)
                m_callback.onState(0, "打印机已关闭，不能继续升级");
            return;
        }

        // Must be set before printer_update_stop, which builds its trailer from these bytes.
        mcosCheckSumCrc32 = KMString.decodeHex(crc);
        int stop = -1;
        // RequestUpdatePrinterSys always passes 0, so that path uses printer_update_stop; type 1
        // would use printer_update_stop_boot with the computed CRC.
        if (update_type == 0)
            stop = printer_update_stop();
        else
            stop = printer_update_stop_boot();

        if (stop < 0) {
            if (m_callback != null)
                m_callback.onState(0, "完成升级动作错误 !!!!");
            return;
        }
        if (m_callback != null)
            m_callback.onState(1, "升级动作完成OK! 打印机已关闭，需要重启动!!");
    }

    /**
     * Running CRC state, seeded by printer_update_loop and updated per byte;
     * printer_update_stop_boot sends its low four bytes.
     */
    private static long printer_update_crc32;

    /**
     * The 120 default applies only until an update run sets it by link type.
     */
    private static int DATA_PACKET_MAXSIZE = 120;
    private static byte[] mcosCheckSumCrc32;
    private static String curVersion;
    /**
     * Pause passed to KMTask.Sleep after each packet; 0 skips the pause.
     */
    private static int DATA_PACKET_DELAY ;

    /**
     * Frame: three command bytes, then the length little-endian. For example, 1000 (0x3E8) is sent
     * as E8 03 00 00. Success is decided by the ACK that follows, within 3000 ms.
     */
    private static int printer_update_start(int len) {
        byte[] st = new byte[12];
        st[0] = 0x1d;
        st[1] = 'i';
        st[2] = 'P';
        st[3] = (byte) (len & 0xff);
        st[4] = (byte) ((len >> 8) & 0xff);
        st[5] = (byte) ((len >> 16) & 0xff);
        st[6] = (byte) ((len >> 24) & 0xff);

        printer_usb_write(st, 7, 2000);
        int r = KMGlobal.getPrintProc().m_printer.getACK(3000);
        if (r != 0) {
            Clog.v("printer_update_start data error\r\n");
            return -1;
        }
        return 0;
    }

    /**
     * Feeds the first len bytes one at a time into the shared running CRC.
     */
    private static void printer_update_crc32_helper(byte[] fs, int len) {
        for (int i = 0; i < len; i++) {
            printer_update_crc32 = crc32.update_crc_32(printer_update_crc32, fs[i]);
        }
    }

    /**
     * Each packet is a three-byte command, a two-byte little-endian payload length and the
     * payload. The 1024-byte buffer allows payloads of up to 1019 bytes. For example, 1000 bytes
     * with a 256 limit go out as 256, 256, 256 and 232.
     */
    private static int printer_update_loop(byte[] file, int filelength) {
        int ret = 0;
        byte[] st = new byte[1024];
        byte[] fs = new byte[1024];
        // Seeded with all ones before the first byte; no final inversion is applied in this code.
        printer_update_crc32 = 0xffffffffL;
        st[0] = 0x1d;
        st[1] = 'i';
        st[2] = 'Q';
        int loop_index = 0;
        int send = 0;
        int pos = 0;
        // Counts the packets still to send and is used only in the log line.
        loop_index = (int) Math.ceil((float) filelength / DATA_PACKET_MAXSIZE);

        while (filelength > 0) {  //文件长度
            send = filelength > DATA_PACKET_MAXSIZE ? DATA_PACKET_MAXSIZE : filelength;
            st[3] = (byte) (send & 0xff);
            st[4] = (byte) ((send >> 8) & 0xff);
            System.arraycopy(file, pos, fs, 0, send);
            printer_update_crc32_helper(fs, send);
            System.arraycopy(fs, 0, st, 5, send);
            // Any short or failed write aborts the whole transfer with -1; no packet is retried.
            ret = printer_usb_write(st, send + 5, 5000);  //拷贝一包发送 出去
            loop_index--;
            Clog.v("WRITE [%d]= %d字节", loop_index, send);
            if (ret != 0)
                return -1;

            if (DATA_PACKET_DELAY > 0 )
              KMTask.Sleep(DATA_PACKET_DELAY);
            pos += send;
            filelength -= send;

            if (m_callback != null)
                m_callback.onProgress(pos, "");
        }
        return 0;
    }

    /**
     * Frame of three command bytes plus four checksum bytes, acknowledged through printerSync's
     * printer within 3000 ms.
     */
    private static int printer_update_stop() {
        byte[] st = new byte[7];
        st[0] = 0x1d;
        st[1] = 'i';
        st[2] = 'R';

        st[3] = (byte) (printer_update_crc32 & 0xff);
        st[4] = (byte) ((printer_update_crc32 >> 8) & 0xff);
        st[5] = (byte) ((printer_update_crc32 >> 16) & 0xff);
        st[6] = (byte) ((printer_update_crc32 >> 24) & 0xff);

        // The four bytes that go out are those decoded from the file name's CRC text, in the order
        // they appear in the name.
        st[3] = (byte) (mcosCheckSumCrc32[0] & 0xff);
        st[4] = (byte) (mcosCheckSumCrc32[1] & 0xff);
        st[5] = (byte) (mcosCheckSumCrc32[2] & 0xff);
        st[6] = (byte) (mcosCheckSumCrc32[3] & 0xff);

        printer_usb_write(st, 7, 2000);
        int r = KMGlobal.getInstance().printerSync.m_printer.getACK(3000);
        if (r != 0) {
            Clog.v("printer_update_stop error");
            return -1;
        }
        Clog.v("printer_update_stop OK\r\n");
        return 0;
    }

    /**
     * Sends the computed CRC little-endian, then expects a 3-byte reply within 8000 ms. The reply
     * needs a fixed two-byte header and a zero status byte.
     */
    private static int printer_update_stop_boot() {
        byte[] st = new byte[12];
        byte[] out = new byte[12];
        st[0] = 0x1d;
        st[1] = 'i';
        st[2] = 'S';
        st[3] = (byte) (printer_update_crc32 & 0xff);
        st[4] = (byte) ((printer_update_crc32 >> 8) & 0xff);
        st[5] = (byte) ((printer_update_crc32 >> 16) & 0xff);
        st[6] = (byte) ((printer_update_crc32 >> 24) & 0xff);
        printer_usb_write(st, 7, 2000);
        int len = printer_usb_read(out, 3, 8000);
        if (len != 3) {
            Clog.v("printer_update_start len error");
            return -1;
        }
        if (out[0] != 0x1e || out[1] != 0x20) {
            Clog.v("printer_update_start data error\r\n");
            return -1;
        }
        if (out[2] != 0) {
            return -1;
        }
        return 0;
    }

    private int getRandomKey() {
        byte[] temp = {0x10, 0x1b, 0x10, 0x1b, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x58};
        byte[] out = {0x10, 0x1b, 0x10, 0x1b, 0x20, 0x16, 0x09, 0x30, 0x06, 0x10, 0x59, 0x00, 0x00, 0x00, 0x00};

        printer_usb_write(temp, temp.length, 2000);
        return 0;
    }

    private void dump_printer_ver() {
        byte[] temp = new byte[64];
        byte[] out = new byte[64];
        temp[0] = 0x10;
        temp[1] = 0x07;
        temp[2] = 0x03;

        printer_usb_write(temp, 3, 2000);
        int len = printer_usb_read(out, 34, 3000);
        if (len != 34) {
            Clog.v("dump_printer_ver len error\r\n");
            return;
        }
        if (out[0] != 0x1e || out[1] != 0x0a) {
            Clog.v("dump_printer_ver data error\r\n");
            return;
        }
        byte[] dump = new byte[64];
        System.arraycopy(out, 2, dump, 0, len - 2);
        Clog.v("ver dump " + dump.toString());
    }

    /**
     * Sends 64 zero bytes; the write result is not checked.
     */
    private static void clear_printer_status() {
        byte[] temp = new byte[64];
        for (int i = 0; i < temp.length; i++)
            temp[i] = 0x00;
        Clog.v("clear printer status");
        printer_usb_write(temp, temp.length, 2000);
    }

    //返回0成功/-1失败
    private static int printer_usb_write(byte[] buff, int len, long timeout) {
        // Success only when writedata reports exactly len bytes; a partial write fails just like
        // an error code.
        int ret = KMGlobal.getPrintProc().m_printer.writedata(buff, len, timeout);
        if (ret == len)
            return 0;
        Clog.v("zzl_printer_write error %d(%d)", 2, ret);
        return -1;
    }

    //返回len/-1失败
    private static int printer_usb_read(byte[] outBuff, int len, long timeout) {
        // Anything other than exactly len bytes read, including a partial read, is reported as -1.
        int ret = KMGlobal.getPrintProc().m_printer.readdata(outBuff, len, timeout);
        if (ret == len) {
            return len;
        }
        Clog.v("zzl_printer_write error %d", 2);
        return -1;
    }
    /**
     * Any value other than 0 yields the second name, which is used only in the confirmation text.
     */
    private static String upgradeTypeName(int stage_flg) {
        if (stage_flg == 0)
            return "应用程序";
        else
            return "ROOT程序";
    }

    /**
     * All three methods are called on the update worker thread, not the caller's thread. onState
     * receives 1 only for the final success and 0 for every other outcome.
     */
    public interface UpgradeCallback {

        /**
         * 状态变化
         *
         * @param status 1成功/0失败
         */
        void onState(int status, String info);

        /**
         * 开始进度
         */
        void onStartProgress(int len, String info);

        /**
         * 更新进度
         */
        void onProgress(int pos, String info);
    }
}
