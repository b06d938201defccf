/*
 * Runs a label print job on a background thread: it picks a bonded Bluetooth printer, asking the
 * user through a dialog when several match, and opens it through KMPrintSync for T10 or through
 * the PrinterInstance singleton otherwise. It then renders each label model to bitmaps and sends
 * them page by page and copy by copy. Progress, pauses and the final result are reported as
 * messages through the helper given to the constructor. A pause, whether requested through
 * m_pausePrint or caused by a printer problem, keeps the connection open so resumePrint can
 * continue from a page number, using the models and printer type kept from the first run.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintSync.IKMPrintSync;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;
import com.brabevia.kmlib.kmprinter.KMSimpleCallback;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印过程可控类，创建该类实例，并调用其中的方法和事件，这里边的方法可以在打印时暂停、
 */
public class KMPrintProcess {

    public final static String TAG = "KMPrintProcess";
    private Context mContext;
    /**
     * Set by the print threads: INIT after construction, CONNECTING when a job starts, then the
     * result of doPrint or execPrint.
     */
    public KMResult printStatus;//打印进行状态
    /**
     * Last printer condition. It is reset to IsOK once a connection opens and set from a failed
     * commitJob or from the status callback; any value other than IsOK makes execPrint stop with
     * PAUSE after the current page.
     */
    public PrintResult m_currentstatus;//打印机状态
    /**
     * Kept so resumePrint can print the same models again.
     */
    public List<LabelModel> m_models;//将要打印的模型
    /**
     * Set by doPrint from the chosen device and reused by resumePrint.
     */
    public PrinterType m_printertype;//将要打印的类型

    /**
     * Non-null only while a T10 connection is open; execPrint uses it to choose the T10 path, and
     * ClosePrint clears it.
     */
    private IKMPrintSync g_printAPI;
    /**
     * Static, so each new instance replaces the helper used by every instance, including the
     * callbacks of earlier ones.
     */
    private static KMPrintHelper m_ph;
    public static KMPrintProcess m_self;
    /**
     * Bitmap count over all models times the number of copies, recomputed by every execPrint call.
     */
    private int m_totalpage;//页数
    /**
     * Updated only by the progress callback of the PrinterInstance path; ClosePrint compares it
     * with m_totalpage to decide whether it may close.
     */
    private int m_currpage = 0;//当前打印页
    private int m_numCopy = 1;//打印份数
    /**
     * Volatile because another thread sets it to request a pause; execPrint checks it before each
     * page copy.
     */
    public volatile boolean m_pausePrint = false;

    public KMPrintProcess(KMPrintHelper ph, Context context) {
        mContext = context;
        m_ph = ph;
        m_self = this;
        printStatus = KMResult.INIT;
    }

    //startPrint的另一种形式
    public void startPrintWithProgress(List<LabelModel> models, SupportedPrinters sp) {
        startPrintWithProgress(models, sp, 1);
    }

    //在后台线程中打印，打印过程通过 KMPrintHelper 发送消息
    public void startPrintWithProgress(final List<LabelModel> models, final SupportedPrinters sp, final int numcopy) {
        // Returns at once. The thread runs doPrint, then sends what 4 on pause, with arg1 the
        // printer status ordinal or 4 when none was recorded; otherwise it sends what 5 with the
        // result ordinal.
        printStatus = KMResult.CONNECTING;
        m_models = models;
        m_numCopy = numcopy;
        new Thread(new Runnable() {
            @Override
            public void run() {
                printStatus = doPrint(models, sp);
                if (m_ph != null) {
                    if (printStatus == KMResult.PAUSE) {
                        if (m_currentstatus == null) m_ph.SendMsg(4, 4, "暂停");
                        else m_ph.SendMsg(4, m_currentstatus.ordinal(), "暂停");

                    } else m_ph.SendMsg(5, printStatus.ordinal(), "结束");
                }
            }
        }).start();
    }

    /**
     * Continues a paused job on a new thread over the connection doPrint left open, reusing
     * m_models and m_printertype. pageno goes to execPrint as the first page to print, so pageno 3
     * skips pages 1 and 2. It closes the connection unless it paused again, then sends what 99 on
     * pause or what 4 with the result ordinal.
     */
    public void resumePrint(final int pageno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                printStatus = KMResult.PROGRESSING;
                printStatus = execPrint(m_models, m_printertype, pageno);
                //暂停时保持连接，以便继续打印
                if (printStatus != KMResult.PAUSE) ClosePrint(false);
                if (m_ph != null) {
                    if (printStatus == KMResult.PAUSE) {
                        m_ph.SendMsg(99, m_currentstatus.ordinal(), "暂停");
                        printStatus = KMResult.PAUSE;
                    } else m_ph.SendMsg(4, printStatus.ordinal(), "结束");
                }
            }
        }).start();
    }

    /**
     * Selects and connects the printer, then prints from page 0. RuntimeException maps to
     * BLUETOOTHERROR and other exceptions to PRINTEXCEPTION, with the message kept in m_reason;
     * the finally block covers only the printing step, not the connection step.
     */
    private KMResult doPrint(List<LabelModel> models, SupportedPrinters sp) {
        // res stays SUCCESS if execPrint throws, so the finally block still closes the connection
        // in that case.
        KMResult res = KMResult.SUCCESS;
        m_printertype = null;
        PrinterDevice pdev = getDefaultPrinter(sp);
        try {
            m_printertype = pdev.getType();
            // NOPRINTER comes from getDefaultPrinter when no bonded device name is supported;
            // CANCEL comes when the user dismissed the chooser.
            if (m_printertype.equals("") || m_printertype == PrinterType.NOPRINTER) {
                return KMResult.NOPRINTER;
            } else if (m_printertype.equals("取消") || m_printertype == PrinterType.CANCEL) {
                return KMResult.PRINTCANCEL;
            }
            m_ph.SendMsg(3, 0, "开始联接打印机。。。");
            Log.d("KKK", "CONNECT=" + m_printertype);
            // T10 uses KMPrintSync and sets g_printAPI. Other printers use the PrinterInstance
            // singleton, and execPrint chooses its path by whether g_printAPI is set.
            if (m_printertype == PrinterType.T10) {
                g_printAPI = new KMPrintSync(mContext, sp);
                PrintResult r = g_printAPI.openPrinter(pdev.getName(), pdev.getAddr());
                if (r != PrintResult.IsOK) return KMResult.CONNECT_FAILURE;
            } else {
                // Builds the singleton for the device with kmCallBack as its listener, so status
                // and progress events reach this object.
                PrinterInstance.getBluetoothInstance(pdev, null, kmCallBack);
                boolean b = PrinterInstance.getInstance().openConnection();
                if (!b) return KMResult.CONNECT_FAILURE;
            }
        } catch (RuntimeException ex) {
            if (m_ph != null) m_ph.m_reason = ex.getMessage();
            return KMResult.BLUETOOTHERROR;

        } catch (Exception ex) {
            if (m_ph != null) m_ph.m_reason = ex.getMessage();
            return KMResult.PRINTEXCEPTION;
        }
        PrinterStatus status = PrinterStatus.IsOK;
        m_currentstatus = PrintResult.IsOK;
        // Only the PrinterInstance path starts the asynchronous status check; its results arrive
        // in onPrinterStateChange and can pause execPrint.
        if (m_printertype != PrinterType.T10 && kmCallBack != null) {
            PrinterInstance.getInstance().chkPrinterStatusAsync();
        }
        try {
            m_ph.SendMsg(3, 0, "开始打印。。。");
            res = execPrint(models, m_printertype, 0);
            return res;
        } catch (RuntimeException ex) {
            if (m_ph != null) m_ph.m_reason = ex.getMessage();
            return KMResult.BLUETOOTHERROR;

        } catch (Exception ex) {
            if (m_ph != null) m_ph.m_reason = ex.getMessage();
            return KMResult.PRINTEXCEPTION;
        } finally {
            //暂停时保持连接，以便继续打印
            if (res != KMResult.PAUSE) this.ClosePrint(false);
        }
    }

    /**
     * The T10 connection is always closed at once. For PrinterInstance, issync forces the close;
     * without it, the connection closes only once m_currpage has reached m_totalpage, and
     * otherwise a wait message (what 3) is sent and the connection stays open.
     */
    public void ClosePrint(boolean issync) {
        if (g_printAPI != null) {
            g_printAPI.closePrinter();
            g_printAPI = null;
        }
        if (PrinterInstance.getInstance() != null) {
            // Example: in a 4-page job whose progress callback last reported page 3, 3 >= 4 fails
            // and the connection stays open.
            if (issync || m_currpage >= m_totalpage) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Looper.prepare();
                        final Handler handle = new Handler();
                        // The close is delayed by 1000 ms on a thread with its own looper, so data
                        // already sent can finish before the connection closes; then the looper
                        // quits and the thread ends.
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PrinterInstance.getInstance().closeConnection();
                                PrinterInstance.freeInstance();
                                Looper.myLooper().quit();
                            }
                        }, 1000);
                        Looper.loop();
                    }
                }).start();
            } else {
                m_ph.SendMsg(3, 0, "等待打印完成");
            }
        }
    }

    /**
     * Counts pages first so progress can report a total, then walks every bitmap of every model
     * and sends all copies of one bitmap before moving to the next. startno is a 1-based page to
     * resume at; pages numbered below it are counted but skipped. Returns PAUSE on a requested
     * pause or printer problem, SUCCESS after the last page, and PRINTEXCEPTION on any exception.
     */
    public KMResult execPrint(List<LabelModel> models, PrinterType printertype, int startno) {
        try {
            m_totalpage = 0;
            //模型中的Bitmap的个数，比如只有一个，则打印份数等于页数
            for (int i = 0; i < models.size(); i++) {
                //将模型转换成位图
                List<Bitmap> bts = models.get(i).getLabelPrintBitmaps(true);
                for (int j = 0; j < bts.size(); j++) {
                    m_totalpage++;
                }
            }
            // Example: two models giving 3 and 1 bitmaps with m_numCopy 2 give 4 × 2 = 8 pages.
            if (m_numCopy > 1) m_totalpage *= m_numCopy;
            int pagecount = 0;
            // The starting progress message (what 2, arg1 0, arg2 total) is sent only for a fresh
            // job, not on resume.
            if (startno == 0) {
                Message ms = new Message();
                ms.what = 2;
                ms.arg1 = startno;
                ms.arg2 = m_totalpage;
                m_ph.SendMsg(ms);
            }
            for (int i = 0; i < models.size(); i++) {
                LabelModel model = models.get(i);
                //将模型转换成位图
                List<Bitmap> bts = model.getLabelPrintBitmaps(true);
                for (int j = 0; j < bts.size(); j++) {
                    for (int numcopy = 0; numcopy < m_numCopy; numcopy++) {
                        // Checked before the counter moves, so a pause leaves pagecount at the
                        // last page handled.
                        if (m_pausePrint) return KMResult.PAUSE;
                        pagecount++;
                        if (pagecount < startno) continue;
                        //从模型中依次取出位图，并进行打印的位图处理
                        Bitmap bitmap = model.rejustBitmap(bts.get(j), "");
                        // T10 path: each page is its own job sized from the model's width and
                        // height. A failed commit records the status, sends what 99 and pauses.
                        if (g_printAPI != null) {
                            int w = Dimension.onePercentmm(model.getWidth());
                            int h = Dimension.onePercentmm(model.getHeight());
                            g_printAPI.startJob(w, h, Dimension.onePercentmm(3.0F), 0);
                            g_printAPI.drawBitmap(bitmap, 0, 0, w, h);
                            PrintResult r = g_printAPI.commitJob();
                            if (r != PrintResult.IsOK) {
                                m_currentstatus = r;
                                m_ph.SendMsg(99, r.ordinal(), "暂停");
                                return KMResult.PAUSE;
                            } else if (m_ph != null) {
                                Message ms = new Message();
                                ms.what = 2;
                                ms.arg1 = pagecount;
                                ms.arg2 = m_totalpage;
                                m_ph.SendMsg(ms);
                            }
                        } else if (PrinterInstance.getInstance() != null) {
                            // The size passed is the bitmap's pixel size divided by 8 and
                            // truncated, e.g. 390 px gives 48. Progress for this path comes
                            // through onPrintProgress, not from here.
                            int w = (int) (bitmap.getWidth() / 8.0);
                            int h = (int) (bitmap.getHeight() / 8.0);
                            PrinterInstance.getInstance().printT20Label(bitmap, w, h, m_totalpage, pagecount, null);
                            bitmap.recycle();
                        }

                        // Catches a non-OK status that the status callback set from another thread
                        // between pages.
                        if (m_currentstatus != PrintResult.IsOK) {
                            return KMResult.PAUSE;
                        }
                    }
                }
            }
            return KMResult.SUCCESS;
        } catch (Exception ex) {
            if (m_ph != null) m_ph.m_reason = ex.getMessage();
            return KMResult.PRINTEXCEPTION;
        }
    }

    //选择打印机函数，当有多个打印机可供选择的时候，弹出界面进行选择
    public PrinterDevice getDefaultPrinter(final SupportedPrinters sp) throws RuntimeException {
        final PrinterDevice pdev = new PrinterDevice();
        final List<String[]> printerlist = new ArrayList<String[]>();
        try {
            for (BluetoothDevice dev : BluetoothUtils.getBondedDevices()) {
                String addr = dev.getAddress();
                // A name not yet cached is null; such a device can't be told a printer.
                if (dev.getName() == null) continue;
                String name = dev.getName().toUpperCase();
                if (!sp.isSupported(name)) continue;
                // Names are upper-cased before the support check; pdev ends the loop holding the
                // last match, which the branches below replace.
                pdev.setprinter(name, addr);
                printerlist.add(new String[]{name, addr});
            }


            if (printerlist.size() == 0) {
                pdev.setType(PrinterType.NOPRINTER);
            } else if (printerlist.size() == 1) {
                pdev.setprinter(printerlist.get(0)[0], printerlist.get(0)[1]);
                pdev.checkType();
            } else {
                String[] items = new String[printerlist.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];
                }

                // The dialog's handlers run on this thread's looper, so a thread without one is
                // prepared first.
                if (Looper.myLooper() == null) Looper.prepare();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
                mBuilder.setTitle("选择打印机")
                        .setCancelable(true)
                        .setSingleChoiceItems(items, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        pdev.setprinter(printerlist.get(i)[0], printerlist.get(i)[1]);
                                        pdev.checkType();
                                        //抛出异常以退出 Looper.loop()
                                        throw new SelectviewException();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pdev.setType(PrinterType.CANCEL);
                                        dialog.dismiss();
                                        throw new SelectviewException();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back key or outside touch: a cancel, ending the loop as 取消 does.
                                pdev.setType(PrinterType.CANCEL);
                                throw new SelectviewException();
                            }
                        });
                // Looper.loop() blocks this thread until a click or cancel handler throws
                // SelectviewException; the catch below absorbs it and pdev is returned with the
                // choice made in the handler.
                mBuilder.show();
                Looper.loop();
            }
        } catch (Exception ex) {

        }
        return pdev;

    }

    /**
     * Unchecked so it can escape the dialog listeners and unwind Looper.loop() inside
     * getDefaultPrinter.
     */
    public static class SelectviewException extends RuntimeException {
        public static int id;

    }

    /**
     * Listener for the PrinterInstance path, handed to the singleton in doPrint.
     */
    KMSimpleCallback kmCallBack = new KMSimpleCallback() {

        @Override
        public void onConnStateChange(PrinterDevice printerDevice, PrinterConnStatus printerConnStatus, Object o) {
        }

        @Override
        public void onPrinterStateChange(PrinterDevice printerDevice, PrinterStatus printerStatus, Object o) {
            // Any non-OK status is recorded as KMIP_NOPAPER, which execPrint treats as a pause;
            // what 99 is sent on every change with the raw status ordinal.
            if (printerStatus != PrinterStatus.IsOK) m_currentstatus = PrintResult.KMIP_NOPAPER;
            else m_currentstatus = PrintResult.IsOK;
            m_ph.SendMsg(99, printerStatus.ordinal(), "暂停");
        }

        @Override
        public void onPrintProgress(PrinterDevice printerDevice, Bitmap bitmap, PrintProgress printProgress, Object o) {
            // The callback object must be an Integer page number; it drives both the progress
            // message and the completion check in ClosePrint.
            m_currpage = (Integer) o;
            Message ms = new Message();
            ms.what = 2;
            ms.arg1 = m_currpage;
            ms.arg2 = m_totalpage;
            m_ph.SendMsg(ms);
        }

        @Override
        public void onPrinterRespond(PrinterDevice printerDevice, PrinterRespond printerRespond, Object o) {
        }
    };

}
