/*
 * Keeps one app-wide printer context: a lazily created instance owns the KMPrintSync engine, the
 * last-used PrinterDevice, the print settings and the default label texts. init must run first
 * with the activity and status view, because it creates the engine, restores saved values through
 * loadIni and draws the status image; finish writes the values back through saveIni.
 * Printer-library events reach mHandlerSyncCallback and are reposted to mHandler. There they
 * update the shared device and settings, redraw the status image and go out again as broadcasts
 * carrying an enum ordinal in "value" and the device in "dev". getPrintParam turns the stored
 * settings into a Bundle for print jobs.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMEnum;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.elnofen.project.R;

import java.util.ArrayList;
import java.util.List;

public class KMGlobal {

    static final int VV_SCANCODE = 100;

    /**
     * SharedPreferences keys, all in one private file named after the app_name string; loadIni
     * reads them and saveIni writes them.
     */
    private static final String KeyLastPrinterName = "LastPrinterName";
    private static final String KeyLastPrinterMac = "LastPrinterMac";
    private static final String KeyLastAddressType = "LastAddressType";
    private static final String KeyPrintQuality = "PrintQuality";
    private static final String KeyPrintDensity = "PrintDensity";
    private static final String KeyPrintSpeed = "PrintSpeed";
    private static final String KeyGapType = "GapType";
    private static final String KeyBlePckSize = "BlePckSize";
    private static final String KeyBleDelay = "BleDelay";

    private static final String KeyDefaultText1 = "DefaultText1";
    private static final String KeyDefaultText2 = "DefaultText2";
    private static final String KeyDefault1dBarcode = "Default1dBarcode";
    private static final String KeyDefault2dBarcode = "Default2dBarcode";

    /**
     * Read by ThreadAutoMonitorPrinter each round: when false, the monitor just sleeps unless
     * askConnect has set a pending request.
     */
    public static boolean kmautomonitorPrinter = true;
    public static boolean kmkeepAuto = true;//自动保持打印机在线
    /**
     * Pauses that the monitor thread passes to KMTask.Sleep after a round that ends online or
     * offline; a round that throws also waits the offline value.
     */
    public static long keepMonitorDelayOffline = 60000;
    public static long keepMonitorDelayOnline = 60000;

    /**
     * Created on the first getInstance call and then reused, both from the UI code and from the
     * monitor thread.
     */
    private static KMGlobal m_instance;

    private Activity mainactivity;

    /**
     * Created when the instance is constructed, so posted runnables run on that thread's looper;
     * the callbacks use it so views and broadcasts are handled there.
     */
    private final Handler mHandler = new Handler();
    private ImageView mimgStatus;
    private PrinterDevice m_device;
    /**
     * Set by init; isConnected, needConnected, showPrinterStatus and getPrinterConnInfo use it
     * without a null check, so init (or getPrint) must come first.
     */
    public KMPrintSync printerSync;

    public int curpage;
    public int totalpage;

    public static KMGlobal getInstance() {
        if (null == m_instance) {
            m_instance = new KMGlobal();
        }
        return m_instance;
    }

    /**
     * Static shortcut that the monitor thread uses to reach the shared engine.
     */
    public static KMPrintSync getPrintProc() {
        return getInstance().getPrint();
    }

    /**
     * A lazily built engine gets mainactivity, which is still null until init has run.
     */
    public KMPrintSync getPrint() {
        if (null == printerSync) {
            printerSync = new KMPrintSync(mainactivity, mHandlerSyncCallback);
        }
        return printerSync;
    }

    /**
     * Never returns null: with no saved printer it stores an empty PrinterDevice. From then on,
     * showPrinterStatus and getPrinterConnInfo treat a printer as set, because they test m_device
     * directly.
     */
    public PrinterDevice getDevice() {
        if (m_device == null) {
            m_device = new PrinterDevice();
        }
        return m_device;
    }

    /**
     * pd must not be null; a clone is stored, so later changes to the caller's object go through
     * clone semantics, not a shared reference.
     */
    public void setDevice(PrinterDevice pd) {
        m_device = pd.clone();
    }

    public boolean isConnected() {
        return printerSync.isPrinterOpen();
    }

    /**
     * Guard for print actions: when the printer is closed it shows a toast and returns false, so
     * callers can simply stop.
     */
    public boolean needConnected() {
        if (!printerSync.isPrinterOpen()) {
            KMToast.show(R.string.pleaseconnectprinter);
            return false;
        }
        return true;
    }

    /**
     * The order matters: loadIni needs mainactivity, and showPrinterStatus needs the engine and
     * the device restored by loadIni. Any engine built earlier through getPrint is replaced here.
     */
    public void init(Activity main, ImageView imgstatus) {
        mainactivity = main;
        mimgStatus = imgstatus;
        defaultfont = Typeface.createFromAsset(mainactivity.getAssets(), "fonts/DroidSansFallbackFull.ttf");
        printerSync = new KMPrintSync(mainactivity, mHandlerSyncCallback);

        loadIni();

        showPrinterStatus();
    }

    /**
     * Persists the settings and the current device; mainactivity must already be set.
     */
    public void finish() {
        saveIni();
    }


    public void clearAlertDialog() {

    }

    /**
     * Built as a field initializer, so it exists before init. Each handler only hands its work to
     * mHandler, and every change to the shared device and settings happens inside those posted
     * runnables.
     */
    private IKMPrinterCallback mHandlerSyncCallback = new IKMPrinterCallback() {

        @Override
        public void onPrinterParamChanged(PrinterDevice pdev, PrinterParam Oldparam, PrinterParam Newparam) {

        }

        @Override
        public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus connstatus, final Object obj) {

            // The library's calling thread is not known here; posting keeps the status view update
            // and sendBroadcast on mHandler's thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    String str = "";
                    if (pdev != null) {
                        str += pdev.getDesp() + " ";
                    }
                    if (connstatus != null) {
                        str += connstatus.toString();
                    }
                    if (obj != null) {
                        str += ":" + obj.toString();
                    }
                    Clog.v("联接状态：" + str);

                    // A null status is only logged: no state change and no broadcast.
                    if (connstatus == null) {
                        return;
                    }
                    // The success toast appears only on a Connecting to Connected/Connected2 step,
                    // so repeated Connected events stay silent; Disconnected only closes the
                    // waiting dialog.
                    switch (connstatus) {
                        case Disconnected:
                            DialogWaiting.Hide();
                            if (lastconnStatus == PrinterConnStatus.Connecting) {
                                break;
                            }
                            break;
                        case Connected:
                        case Connected2:
                            DialogWaiting.Hide();
                            if (lastconnStatus == PrinterConnStatus.Connecting) {
                                KMToast.show(R.string.connectprintersuccess);
                            }
                            break;
                    }
                    // Updated after the switch so the comparisons above see the previous status.
                    lastconnStatus = connstatus;

                    if (pdev != null) {
                        // The callback's device is copied into the stored one, and the broadcast
                        // then carries that stored device, which keeps the saved address and name
                        // in step.
                        getDevice().assign(pdev);
                    }
                    getDevice().setConnStatus(connstatus);
                    showPrinterStatus();

                    // Receivers get the PrinterConnStatus ordinal, not the enum, and "name" only
                    // when an object came with the event.
                    Intent Action = new Intent();
                    Action.setAction("com.brabevia.printaction.connection");
                    Action.putExtra("value", connstatus.ordinal());
                    Action.putExtra("dev", getDevice());
                    if (obj != null) {
                        Action.putExtra("name", obj.toString());
                    }
                    mainactivity.sendBroadcast(Action);
                }
            });

        }

        // Belongs to the anonymous callback, starts as Disconnected, and is read and written only
        // in the posted connection runnables.
        private PrinterConnStatus lastconnStatus = PrinterConnStatus.Disconnected;

        @Override
        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus status, final Object obj) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    String str = "状态：";
                    if (pdev != null) {
                        str += pdev.getDesp();
                    }
                    if (status != null) {
                        str += "状态" + status.toString();
                        // The status is stored even without a device, but it is broadcast only
                        // when both device and status are present.
                        getDevice().setstatus(status);
                    }

                    Clog.v(str);

                    if ((pdev == null) || (status == null)) {
                        return;
                    }

                    Intent Action = new Intent();
                    Action.setAction("com.brabevia.printaction.status");
                    Action.putExtra("value", status.ordinal());
                    Action.putExtra("dev", getDevice());
                    Action.putExtra("obj", obj != null ? obj.toString() : "");
                    mainactivity.sendBroadcast(Action);
                }
            });
        }


        @Override
        public void onPrinterRespond(PrinterDevice pdev, final PrinterRespond respond, final Object obj) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    String str = "打印机应答";
                    if (pdev != null) {
                        str += pdev.getDesp();
                    }
                    if (respond != null) {

                        // For BATTERY, DENSITY, GAPTYPE, QUALITY and SPEED, obj must be an
                        // Integer, otherwise the cast throws inside the runnable. The four
                        // settings overwrite the fields that saveIni persists and getPrintParam
                        // sends, and the battery level drives the bars in showPrinterStatus.
                        switch (respond) {
                            case BATTERY:
                                str += "电量：" + obj.toString();
                                getDevice().setbattery((Integer) obj);
                                break;

                            case DENSITY:
                                printDensity = (Integer) obj;
                                break;


                            case GAPTYPE:
                                gapType = (Integer) obj;
                                break;

                            case QUALITY:
                                printQuality = (Integer) obj;
                                break;

                            case SPEED:
                                printSpeed = (Integer) obj;
                                break;
                            case VERSION:
                                str += "版本:" + obj.toString();
                                getDevice().setVersion(obj.toString());
                                break;

                            default:
                                break;
                        }

                    }

                    Clog.v(str);

                    if ((pdev == null) || (respond == null)) {
                        return;
                    }

                    Intent Action = new Intent();
                    Action.setAction("com.brabevia.printaction.respond");
                    Action.putExtra("value", respond.ordinal());
                    Action.putExtra("dev", getDevice());
                    Action.putExtra("obj", obj != null ? obj.toString() : "");
                    mainactivity.sendBroadcast(Action);
                }
            });
        }
        @Override
        public void onBondProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progresss) {

        }

        @Override
        public void onPrinterDiscovery(PrinterDevice pdev, KMPrinterInfo prninfo) {


        }

        @Override
        public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress progress, Object obj) {

        }

        @Override
        public void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progresss) {

        }

        @Override
        public void onPrintProgress(final PrinterDevice pdev, final Bitmap bmp, final PrintProgress progresss, final Object obj) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    String str = "";
                    if (pdev != null) {
                        str += pdev.getDesp();
                    }

                    if (progresss != null) {
                        str += progresss.toString() + ":" + obj;
                    }
                    Clog.v("进度：" + str);
                    if ((pdev == null) || (progresss == null)) {
                        return;
                    }

                    Intent Action = new Intent();
                    Action.setAction("com.brabevia.printaction.progresss");
                    Action.putExtra("value", progresss.ordinal());
                    Action.putExtra("dev", getDevice());
                    // No object stays null, which DialogPrintProgress reads as page 1.
                    Action.putExtra("obj", obj != null ? obj.toString() : null);
                    mainactivity.sendBroadcast(Action);
                }
            });
        }

        @Override
        public void onAdapterProgress(IKMPrinterAsync.AdapterInfo arg0, Object arg1) {

        }
    };

    /**
     * Draws the printer icon, the battery gauge and two status lines into a fresh bitmap. The
     * width is 364, or 128 when the view's tag is "small".
     */
    private void showPrinterStatus() {
        if (mimgStatus == null) {
            return;
        }
        Resources res = mainactivity.getResources();

        int printerId = R.drawable.printer_off;
        String statusStr;
        String status2 = "未连接【未知】";
        int battery = -1;
        // The icon is always scaled into a 364x128 rectangle, so in the 128-wide form it is cut
        // off, and the text at x=128 starts at the right edge and does not show.
        int belowWidth = 364;

        if (m_device != null) {
            if (printerSync.isPrinterOpen()) {
                printerId = R.drawable.printer_on;
            }

            if (!printerSync.isPrinterOpen()) {
                status2 = "未连接";
            } else {
                status2 = "已联接";
            }
            status2 += "【" + m_device.getstatus().toString() + "】";

            statusStr = m_device.getName() + "(" + m_device.getType() + ")";
            battery = m_device.getbattery();
        }
        else {
            statusStr = "未设定打印机";
        }

        Bitmap bmpStatus = BitmapFactory.decodeResource(res, printerId);
        Object obj = mimgStatus.getTag();
        if (obj != null && obj.toString().equals("small")) {
            belowWidth = 128;
        }
        Bitmap belowBitmap = Bitmap.createBitmap(belowWidth, 128, Bitmap.Config.ARGB_8888);
        Canvas belowCanvas = new Canvas(belowBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        belowCanvas.drawBitmap(bmpStatus, new Rect(0, 0, bmpStatus.getWidth(), bmpStatus.getHeight()), new Rect(0, 0, 364, 128), paint);
        paint.setStyle(Paint.Style.STROKE);

        // The gauge color comes from the level: -1 (no device) or 0 to 2 is red, 3 and 4 yellow, 5
        // and up green.
        if (battery < 3) {
            paint.setColor(Color.RED);
        } else if (battery < 5) {
            paint.setColor(Color.YELLOW);
        } else {
            paint.setColor(Color.GREEN);
        }

        belowCanvas.drawRect(0, 0, 20, 127, paint);
        paint.setStyle(Paint.Style.FILL);
        // One filled bar per battery unit, stacked up from the bottom in 12-pixel steps: unit 1
        // covers y 117 to 127, unit 3 covers 93 to 103, unit 10 reaches 9 to 19; -1 or 0 draws
        // only the outline.
        for (int i = 1; i <= battery; i++) {
            belowCanvas.drawRect(0, 128 - i * 12 + 1, 20, 128 - i * 12 + 11, paint);
        }

        paint.setTextSize(24);
        paint.setColor(Color.WHITE);
        belowCanvas.drawText(statusStr, 128, 50, paint);
        belowCanvas.drawText(status2, 128, 98, paint);
        mimgStatus.setImageBitmap(belowBitmap);
    }


    public List<Bitmap> printBitmaps = new ArrayList<Bitmap>();

    /**
     * These three only forward to static DialogPrintProgress methods; this class keeps no page
     * state for the job.
     */
    public void preparePrint() {
        DialogPrintProgress.preparePrint();
    }

    public void addBitmap(Bitmap bmp) {
        DialogPrintProgress.addBitmap(bmp);
    }

    public void startPrint() {
        DialogPrintProgress.startPrint();
    }

    public static Typeface defaultfont;

    /**
     * -1 means the printer default: getPrintParam leaves such a value out. The matching *List
     * arrays are indexed with value + 1, so entry 0 of each must describe the default.
     */
    int printQuality = -1;
    int printDensity = -1;
    int printSpeed = -1;
    int gapType = -1;
    String[] printQualityList = null;
    String[] printDensityList = null;
    String[] printSpeedList = null;
    String[] gapTypeList = null;

    public String defaultText1;
    public String defaultText2;
    public String default1dBarcode;
    public String default2dBarcode;

    int[] bitmapOrientations = null;


    /**
     * A saved printer comes back only when name, address and address type are all present and the
     * type converts to a non-null AddressType; otherwise m_device stays null and the status shows
     * that no printer is set.
     */
    private void loadIni() {
        SharedPreferences setting = mainactivity.getSharedPreferences(mainactivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        String devName = setting.getString(KeyLastPrinterName, null);
        String devMac = setting.getString(KeyLastPrinterMac, null);
        AddressType eType = KMEnum.valueOf(AddressType.class, setting.getString(KeyLastAddressType, null));

        if ((devMac == null) || (devName == null) || (eType == null)) {
            this.m_device = null;
        } else {
            this.m_device = new PrinterDevice(devName, devMac, eType);
        }
        Clog.v("保存的打印机=" + (this.m_device == null ? "无！" : this.m_device.toString()));

        printQuality = setting.getInt(KeyPrintQuality, -1);
        printDensity = setting.getInt(KeyPrintDensity, -1);
        printSpeed = setting.getInt(KeyPrintSpeed, -1);
        gapType = setting.getInt(KeyGapType, -1);

        // The BLE packet size and delay are static library fields; when nothing is saved they keep
        // their current values.
        PrinterBLE.BLEPCKSIZENEED = setting.getInt(KeyBlePckSize, PrinterBLE.BLEPCKSIZENEED);
        PrinterBLE.BLEPRINTDELAY = setting.getInt(KeyBleDelay, PrinterBLE.BLEPRINTDELAY);

        // Default texts and barcodes fall back to string resources when no saved value exists.
        defaultText1 = setting.getString(KeyDefaultText1, mainactivity.getResources().getString(R.string.defaulttextone));
        defaultText2 = setting.getString(KeyDefaultText2, mainactivity.getResources().getString(R.string.defaulttexttwo));
        default1dBarcode = setting.getString(KeyDefault1dBarcode, mainactivity.getResources().getString(R.string.defaultonedbarcode));
        default2dBarcode = setting.getString(KeyDefault2dBarcode, mainactivity.getResources().getString(R.string.defaulttwodbarcode));
        mainactivity.getResources().getStringArray(R.array.test_pic_name);
        bitmapOrientations = mainactivity.getResources().getIntArray(R.array.test_pic_orientation);
    }

    /**
     * The device keys are written only when a device exists, and null texts are skipped, so
     * earlier saved values are kept rather than cleared. apply commits the edit asynchronously.
     */
    void saveIni() {
        SharedPreferences setting = mainactivity.getSharedPreferences(mainactivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putInt(KeyPrintQuality, printQuality);
        editor.putInt(KeyPrintDensity, printDensity);
        editor.putInt(KeyPrintSpeed, printSpeed);
        editor.putInt(KeyGapType, gapType);

        editor.putInt(KeyBlePckSize, PrinterBLE.BLEPCKSIZENEED);
        editor.putInt(KeyBleDelay, PrinterBLE.BLEPRINTDELAY);

        if (null != m_device) {
            editor.putString(KeyLastPrinterMac, m_device.getAddr());
            editor.putString(KeyLastPrinterName, m_device.getName());
            editor.putString(KeyLastAddressType, m_device.getAddressType().toString());
        }
        if (defaultText1 != null) {
            editor.putString(KeyDefaultText1, defaultText1);
        }
        if (defaultText2 != null) {
            editor.putString(KeyDefaultText2, defaultText2);
        }
        if (default1dBarcode != null) {
            editor.putString(KeyDefault1dBarcode, default1dBarcode);
        }
        if (default2dBarcode != null) {
            editor.putString(KeyDefault2dBarcode, default2dBarcode);
        }
        editor.apply();
    }

    /**
     * Only meaningful values go into the Bundle: a negative buffer index or setting, direction 0
     * and copies of 1 or fewer are left out. For example, with every setting at -1, (1, 0, -1)
     * gives an empty Bundle, while (3, 0, -1) with printQuality 2 gives PRINT_QUALITY=2 and
     * PRINT_COPIES=3.
     */
    public Bundle getPrintParam(int printcopies, int direction, int bufferindex) {
        Bundle bundle = new Bundle();
        if (bufferindex >= 0) {
            bundle.putInt("BUFFER_INDEX", bufferindex);
        }
        if (printQuality >= 0) {
            bundle.putInt("PRINT_QUALITY", printQuality);
        }
        if (printDensity >= 0) {
            bundle.putInt("PRINT_DENSITY", printDensity);
        }
        if (printSpeed >= 0) {
            bundle.putInt("PRINT_SPEED", printSpeed);
        }
        if (gapType >= 0) {
            bundle.putInt("GAP_TYPE", gapType);
        }
        if (direction != 0) {
            bundle.putInt("PRINT_DIRECTION", direction);
        }
        if (printcopies > 1) {
            bundle.putInt("PRINT_COPIES", printcopies);
        }
        return bundle;
    }

    /**
     * Builds the device description followed by a connected or not-connected suffix; with no
     * device it returns a fixed message.
     */
    public String getPrinterConnInfo() {
        if (m_device == null) {
            return "未选择打印机";
        }
        String str = m_device.getDesp();
        if (printerSync.isPrinterOpen()) {
            str += "已连接";
        } else {
            str += "未连接";
        }
        return str;
    }

    /**
     * Adds the list entry at printQuality + 1 after the label: -1 picks entry 0 and 2 picks entry
     * 3. The list must be filled and long enough, or the lookup throws. The same indexing holds
     * for density, speed and gap type below.
     */
    String getPrintQualityStr() {
        Resources res = mainactivity.getResources();
        String str = res.getString(R.string.printquality);
        str += printQualityList[printQuality + 1];
        return str;
    }

    String getPrintDensityStr() {
        Resources res = mainactivity.getResources();
        String str = res.getString(R.string.printdensity);
        str += printDensityList[printDensity + 1];
        return str;
    }

    String getPrintSpeedStr() {
        Resources res = mainactivity.getResources();
        String str = res.getString(R.string.printspeed);
        str += printSpeedList[printSpeed + 1];
        return str;
    }

    String getPrintGaptypeStr() {
        Resources res = mainactivity.getResources();
        String str = res.getString(R.string.gaptype);
        str += getInstance().gapTypeList[gapType + 1];
        return str;
    }

}
