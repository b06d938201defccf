/*
 * Presents a bottom sheet for choosing, connecting and configuring a Bluetooth printer, and keeps
 * it in step with BLE scans and printer broadcasts. show() reuses one shared instance whose Show()
 * inflates the layout, fills labels from KMGlobal settings, registers a broadcast receiver, starts
 * a BLE scan and opens the dialog. Scan callbacks feed deviceFound(), which adds to or refreshes
 * PrinterBLE's device list on the UI thread and notifies MyListAdapter. Connecting runs on worker
 * threads that post back to a Handler to dismiss the sheet, while broadcast actions route
 * connection, status and response updates into the onSet methods that rewrite the views. The
 * dialog, its Activity, the switch and the receivers sit in static fields, so every show shares
 * them.
 */
package com.elnofen.project.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.elnofen.project.R;

public class DialogPrinterSetting {
    public boolean isBLE = false;
    /**
     * Static so isVisible() can check it without an instance; Show() replaces it on each call, and
     * both handler message 1 and the back button dismiss whichever dialog it holds at that moment.
     */
    private static Dialog dlg = null;
    /**
     * The Activity passed to the latest Show(); the receiver, scan callbacks, pickers and adapters
     * inflate, register and post through it.
     */
    private static Activity m_context = null;
    /**
     * Created lazily by show() and then reused, so the view fields below are rebound on every
     * Show() and any receiver or callback holding this instance writes into the newest views.
     */
    public static DialogPrinterSetting minstance;

    /**
     * False before the first show() and after the dialog is dismissed or hidden.
     */
    public static boolean isVisible() {
        return (dlg != null && dlg.isShowing());
    }

    /**
     * Show() builds views and shows a dialog, so this belongs on the UI thread; the two Handlers
     * below bind to the looper of the thread that first constructs the instance here.
     */
    public static void show(Activity activity) {
        if (minstance == null) {
            minstance = new DialogPrinterSetting();
        }
        minstance.Show(activity);
    }

    private TextView tv_version;
    private TextView tv_status;
    private TextView tv_battery;
    /**
     * Static so the receiver's state-change branch can flip it; setChecked there fires the
     * listener installed in Show() only when the checked state actually changes.
     */
    public static Switch switch_istrue;
    private Button btnPrintQuality = null;
    private Button btnPrintDensity = null;
    private Button btnPrintSpeed = null;
    private Button btnGapType = null;
    private ListView lv_show_blelable;
    private Button btn_open = null;
    private TextView tvPrinter = null;
    private BluetoothAdapter blueadapter;

    /**
     * One counter shared by all devices, not kept per address: deviceFound() bumps it on every
     * repeat report and refreshes a row only once it passes 30, so each refresh costs 31 repeat
     * reports from any mix of devices.
     */
    private int theSameCount = 0;
    private MyListAdapter adapter;
    /**
     * The PrinterBLE singleton whose bleDevicelist backs the device list; MyListAdapter reads the
     * same instance, so both see every add and clear.
     */
    private PrinterBLE share = PrinterBLE.getInstance();
    /**
     * Message 0 redraws the device list and message 1 dismisses the dialog; worker threads send
     * these so both steps run on this Handler's looper thread instead of the worker.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    dlg.dismiss();
                    break;
            }
        }
    };

    /**
     * Takes a PrinterDevice in msg.obj, ignores msg.what, hands a new PrinterDevice built from its
     * name, address and address type to the global device's assign, and shows the same text in
     * tvPrinter. DialogBLESelect receives this Handler, while the list click calls handleMessage
     * directly, so that path runs synchronously on the click's thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mOnSelected = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrinterDevice dev = (PrinterDevice) msg.obj;
            KMGlobal.getInstance().getDevice().assign(new PrinterDevice(dev.getName(), dev.getAddr(), dev.getAddressType()));
            String log = dev.getName() + "[" + dev.getAddr() + "]-" + dev.getAddressType().toString();
            Clog.v("选中:" + log);
            tvPrinter.setText(log);
        }
    };


    /**
     * Steps run in a set order: settings arrays load before any picker reads them, the receiver is
     * registered before the dialog shows, and the scan callbacks are installed just before the
     * final scan() so its results reach deviceFound().
     */
    private void Show(Activity ctxt) {
        m_context = ctxt;

        blueadapter = BluetoothAdapter.getDefaultAdapter();
        KMGlobal golbal = KMGlobal.getInstance();
        LayoutInflater factory = LayoutInflater.from(m_context);
        final View myDialogView = factory.inflate(R.layout.dialog_printersetting, null);
        // Reloaded from resources on every Show(); the four picker dialogs list these arrays
        // through ParamAdapter.
        golbal.printQualityList = m_context.getResources().getStringArray(R.array.print_quality);
        golbal.printDensityList = m_context.getResources().getStringArray(R.array.print_density);
        golbal.printSpeedList = m_context.getResources().getStringArray(R.array.print_speed);
        golbal.gapTypeList = m_context.getResources().getStringArray(R.array.gap_type);

        tvPrinter = (TextView) myDialogView.findViewById(R.id.tv_printer);

        tv_status = (TextView) myDialogView.findViewById(R.id.tv_status);
        tv_battery = (TextView) myDialogView.findViewById(R.id.tv_battery);
        tv_version = (TextView) myDialogView.findViewById(R.id.tv_version);


        btnPrintQuality = (Button) myDialogView.findViewById(R.id.btn_printquality);
        btnGapType = (Button) myDialogView.findViewById(R.id.btn_gaptype);
        btnPrintDensity = (Button) myDialogView.findViewById(R.id.btn_printdensity);
        btnPrintSpeed = (Button) myDialogView.findViewById(R.id.btn_printspeed);

        Button btn_back = (Button) myDialogView.findViewById(R.id.btn_back);
        btn_open = (Button) myDialogView.findViewById(R.id.btn_open);
        btn_open.setOnClickListener(onClicker);

        btn_back.setOnClickListener(onClicker);

        switch_istrue = (Switch) myDialogView.findViewById(R.id.switch_istrue);
        lv_show_blelable = (ListView) myDialogView.findViewById(R.id.lv_show_blelable);
        // The adapter reads share.bleDevicelist live rather than a copy, so every change to that
        // list needs notifyDataSetChanged afterwards.
        adapter = new MyListAdapter(m_context, (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        lv_show_blelable.setAdapter(adapter);

        myDialogView.findViewById(R.id.btn_selectBLE).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_selectSPP).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_printquality).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_gaptype).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_printdensity).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_printspeed).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_Update1).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_Update2).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_getVersion).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_getStatus).setOnClickListener(onClicker);
        myDialogView.findViewById(R.id.btn_getParam).setOnClickListener(onClicker);


        // Labels come from KMGlobal's stored settings; the item clickers and onSetRespond rewrite
        // them later through the same getters.
        btnPrintQuality.setText(golbal.getPrintQualityStr());
        btnPrintDensity.setText(golbal.getPrintDensityStr());
        btnGapType.setText(golbal.getPrintGaptypeStr());
        btnPrintSpeed.setText(golbal.getPrintSpeedStr());
        // Last-known status, battery and version of the global device, replaced by onSetStatus and
        // onSetRespond when broadcasts arrive.
        tv_status.setText(golbal.getDevice().getstatus().toString());
        tv_battery.setText(String.valueOf(golbal.getDevice().getbattery()));
        tv_version.setText(golbal.getDevice().getVersion());

        //常规提示框
        dlg = new Dialog(m_context, R.style.ActionSheetDialogStyle);

        // The builder's dialog replaces the one created just above, and the window settings below
        // apply to it: anchored to the bottom, transparent background, full width and content
        // height.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_context);
        builder.setView(myDialogView);
        dlg = builder.create();
        Window window = dlg.getWindow();
        //设置弹出的位置
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            //设置背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //获得显示器尺寸对象
            DisplayMetrics dm = new DisplayMetrics();
            //获得窗口对象
            m_context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //获得窗口属性
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM; //在底端
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // Registers at most once per process because of ccReg, so reopening the sheet builds a new
        // receiver that stays unregistered unless the switch listener registers it for state
        // changes.
        registerBroadcastReceiver();
        //设置点击阴影处消失
        dlg.show();
        // Back key and outside touch cancel the dialog without calling saveIni; only the back
        // button saves settings before dismissing.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dlg.hide();
            }
        });

        // The connection text and button label reflect KMGlobal's state at open time;
        // onSetConnStatus keeps them current afterwards.
        String strPrinter = KMGlobal.getInstance().getPrinterConnInfo();
        tvPrinter.setText(strPrinter);

        // The button's label doubles as the connection state: openPrinterOnClick compares it with
        // the text set here for a connected printer to choose between closing and opening.
        if (KMGlobal.getInstance().isConnected())
            btn_open.setText("断开");
        else
            btn_open.setText("连接");
        // With the adapter on, a scan starts and the list redraws; with it off, devices from an
        // earlier scan are cleared so the list starts empty.
        if (blueadapter.isEnabled()) {
            switch_istrue.setChecked(true);
            PrinterBLE.getInstance().scan();
            handler.sendEmptyMessage(0);
        } else {
            switch_istrue.setChecked(false);
            share.bleDevicelist.clear();
            handler.sendEmptyMessage(0);
        }
        // Installed after the setChecked calls above on the freshly inflated switch, so the
        // initial sync does not trigger it.
        switch_istrue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {

                    // When the adapter is not yet on, the receiver is registered for state changes
                    // (the sheet's registered one hears them already) and enabling is requested.
                    // The STATE_ON or STATE_OFF case then unregisters it and syncs the switch.
                    if (blueadapter.getState() != BluetoothAdapter.STATE_ON) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        if (printerBroadcastReceiver != regReceiver)
                            m_context.registerReceiver(printerBroadcastReceiver, filter);
                        BluetoothUtils.bluetoothAdapterOpen(m_context, 1);
                    } else {
                        // When the receiver's STATE_ON branch flips the switch on, the adapter is
                        // already on and this branch only redraws the list.
                        handler.sendEmptyMessage(0);
                    }

                } else if (isChecked == false) {
                    // The receiver's STATE_OFF branch lands here too when it unchecks the switch,
                    // so the list is emptied whether the user or the system turned Bluetooth off.
                    blueadapter.disable();
                    share.bleDevicelist.clear();
                    handler.sendEmptyMessage(0);
                }
            }
        });
        lv_show_blelable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same bleDevicelist that MyListAdapter draws from.
                PrinterDevice device = share.bleDevicelist.get(position);
                String addr = device.getAddr();
                String name = device.getName();
                // The selection is given AddressType.BLE whatever type the scanned entry carries.
                final PrinterDevice ble = new PrinterDevice(name, addr, AddressType.BLE);
                // The row's device is assigned first, so the connect below opens it.
                if (mOnSelected != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = ble;
                    mOnSelected.handleMessage(msg);
                }
                // If the button currently shows the connected label, this call closes the printer
                // instead of opening the tapped one.
                openPrinterOnClick();
            }
        });


        // The scan below reports through the callbacks set here; the earlier scan() started when
        // the adapter was on runs before this line.
        setBLECallBack();
        share.scan();
    }


    /**
     * Routes each button by view id; ids that reach this listener but match no branch, such as the
     * two update buttons and btn_getParam, do nothing.
     */
    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                // Settings are persisted before dismissing, and this is the only dismiss path in
                // the sheet that saves them.
                KMGlobal.getInstance().saveIni();
                dlg.dismiss();
                dlg.hide();
            } else if (id == R.id.btn_selectBLE) {
                // 选择蓝牙打印机
                new DialogBLESelect().Show(m_context, mOnSelected);
            } else if (id == R.id.btn_selectSPP) {
                // 选择蓝牙打印机
                DialogSPPSelect.Show(m_context);
            } else if (id == R.id.btn_open) {
                openPrinterOnClick();
            } else if (id == R.id.btn_printquality) {
                printQualityOnClick();
            } else if (id == R.id.btn_gaptype) {
                gapTypeOnClick();
            } else if (id == R.id.btn_printdensity) {
                printDensityOnClick();
            } else if (id == R.id.btn_printspeed) {
                printSpeedOnClick();
            } else if (id == R.id.btn_getVersion) {
                btnVersionOnClick();
            } else if (id == R.id.btn_getStatus) {
                btnStatusOnClick();
            }
        }
    };

    /**
     * 打开/断开打印机
     **/
    private void openPrinterOnClick() {
        // Decides by the button text rather than by querying the printer, so the label set by
        // Show() or onSetConnStatus must be current. Closing leaves the label alone; it changes
        // when the connection broadcast reports Disconnected.
        final KMGlobal kmg = KMGlobal.getInstance();
        if (btn_open.getText().toString().equals("断开")) {
            kmg.printerSync.closePrinter();
        } else {
            // With no device chosen, a worker thread asks selectPrinter to pick one, gives up with
            // a toast if the result is not a supported printer type, then stops the BLE scan and
            // opens it; these calls run off the UI thread.
            if (kmg.getDevice() == null) {
                //未选择打印机，弹出选择框
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Clog.v("选择常规打印机");
                        PrinterType errType = kmg.printerSync.selectPrinter("", true);
                        if (!SupportedPrinters.isPrinter(errType)) {
                            KMToast.show("未选择打印机：" + errType.toString());
                            return;
                        }
                        Clog.v("连接打印机");
                        share.stopSearch();
                        PrintResult errRet = kmg.printerSync.openPrinter();
                        if (errRet == PrintResult.IsOK) {
                            // Message 1 dismisses the sheet on the handler's thread; a failed open
                            // leaves the sheet up with no toast.
                            handler.sendEmptyMessage(1);
                            KMToast.show("打印机联接成功");
                        }
                    }
                }).start();

            } else {
                // Scanning is stopped before connecting to the already chosen device.
                share.stopSearch();
                doOpenPrinter();
            }
        }
    }

    /**
     * Opens the chosen global device on a worker thread; on IsOK it toasts and posts message 1 to
     * close the sheet, and on any other result it does nothing.
     */
    private void doOpenPrinter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Clog.v("同步连接打印机");
                KMGlobal kmg = KMGlobal.getInstance();
                if (kmg.printerSync.openPrinter(kmg.getDevice()) == PrintResult.IsOK) {
                    KMToast.show("打印机联接成功");
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }


    /**
     * Each picker lists a KMGlobal array through ParamAdapter and hands the tapped row to a
     * clicker that stores it and relabels the matching button.
     */
    private void printQualityOnClick() {
        new android.app.AlertDialog.Builder(m_context)
                .setTitle(R.string.setprintquality)
                .setAdapter(new ParamAdapter(KMGlobal.getInstance().printQualityList), new PrintQualityItemClicker())
                .show();
    }


    private void gapTypeOnClick() {
        new android.app.AlertDialog.Builder(m_context)
                .setTitle(R.string.setgaptype)
                .setAdapter(new ParamAdapter(KMGlobal.getInstance().gapTypeList), new GapTypeItemClicker())
                .show();
    }

    private void printDensityOnClick() {
        new android.app.AlertDialog.Builder(m_context)
                .setTitle(R.string.setprintdensity)
                .setAdapter(new ParamAdapter(KMGlobal.getInstance().printDensityList), new PrintDensityItemClicker())
                .show();
    }

    private void printSpeedOnClick() {
        new android.app.AlertDialog.Builder(m_context)
                .setTitle(R.string.setprintspeed)
                .setAdapter(new ParamAdapter(KMGlobal.getInstance().printSpeedList), new PrintSpeedItemClicker())
                .show();
    }

    private void btnVersionOnClick() {
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                KMGlobal gb = KMGlobal.getInstance();
                // The reply is only logged; tv_version is not set here and changes only in
                // onSetRespond on a VERSION broadcast.
                String ver = gb.printerSync.m_printer.QueryVersionSync();
                Clog.v("询问打印机版本：[%s]", ver);
            }
        }).start();

    }

    private void btnStatusOnClick() {
        if (NoConnected()) {
            Clog.v("未联接打印机");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                KMGlobal gb = KMGlobal.getInstance();
                // Likewise only logged; tv_status follows the status broadcast handled by
                // onSetStatus.
                PrinterStatus status = gb.printerSync.m_printer.QueryStatusSync();
                Clog.v("询问打印机状态应答：" + status.toString());
            }
        }).start();
    }

    /**
     * Returns true after a toast when the sync printer is not open, so callers return before
     * starting a query thread.
     */
    private boolean NoConnected() {
        if (!KMGlobal.getInstance().printerSync.isPrinterOpen()) {
            KMToast.show(R.string.pleaseconnectprinter);
            return true;
        }
        return false;
    }


    /**
     * Backs the setting pickers with a plain string array; each row's id is its position.
     */
    private class ParamAdapter extends BaseAdapter {

        private String[] paramArray = null;

        private ParamAdapter(String[] paramArray) {
            this.paramArray = paramArray;
        }

        @Override
        public int getCount() {
            return paramArray.length;
        }

        @Override
        public Object getItem(int position) {
            return paramArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one, inflating a row only when there is
            // nothing to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(m_context)
                        .inflate(R.layout.dialog_printersetting_listitem_param, null);
            }
            TextView tvParamItem = (TextView) convertView
                    .findViewById(R.id.tv_param);
            // A null array or a position past the end shows an empty row instead of throwing.
            if (paramArray == null || paramArray.length <= position) {
                tvParamItem.setText("");
            } else {
                tvParamItem.setText(paramArray[position]);
            }
            return convertView;
        }
    }

    private class PrintQualityItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stores the tapped position minus one: tapping the third row (which 2) sets
            // printQuality to 1, and the first row (which 0) gives -1. The button then rereads its
            // label from KMGlobal rather than from the tapped text.
            KMGlobal.getInstance().printQuality = which - 1;
            btnPrintQuality.setText(KMGlobal.getInstance().getPrintQualityStr());
        }
    }

    private class GapTypeItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same offset as print quality: row which n stores n - 1 in gapType before the label
            // is reread.
            KMGlobal.getInstance().gapType = which - 1;
            btnGapType.setText(KMGlobal.getInstance().getPrintGaptypeStr());
        }
    }

    private class PrintDensityItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row which n stores n - 1 in printDensity.
            KMGlobal.getInstance().printDensity = which - 1;
            btnPrintDensity.setText(KMGlobal.getInstance().getPrintDensityStr());
        }
    }

    private class PrintSpeedItemClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row which n stores n - 1 in printSpeed.
            KMGlobal.getInstance().printSpeed = which - 1;
            btnPrintSpeed.setText(KMGlobal.getInstance().getPrintSpeedStr());
        }
    }

    /**
     * API 21 and later fill the ScanCallback field, API 18 to 20 the LeScanCallback field, and
     * older versions get neither; both paths feed deviceFound() with the device and its signal
     * strength.
     */
    private void setBLECallBack() {
        // BLE通知
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //android5.0 +
            share.scanCallback = new ScanCallback() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    //回调里通过result获取到的数据封装好 Device
                    final BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    deviceFound(device, rssi);
                }
            };

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    deviceFound(device, rssi);
                }
            };
        }
    }

    /**
     * Runs on whatever thread the scanner calls back on, so each list change and redraw is posted
     * to the UI thread. Known addresses are looked up in bleDeviceaddrs and the same index is used
     * in bleDevicelist, so PrinterBLE must keep both lists in the same order.
     */
    private void deviceFound(final BluetoothDevice device, final int rssi) {
        //判断是否需要扫描到的设备
        if (share.bleDevicelist.size() > 0 && share.bleDeviceaddrs.contains(device.getAddress())) {
            //相同的设备暂时只更新rssi
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.bleDevicelist.get(index).setDetail(device, rssi);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        } else {
            m_context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //新设备加入
                    PrinterDevice dd = new PrinterDevice(device, rssi);
                    share.addDevice(dd);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * View holder cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    class TabelViewCell {
        TextView tv_name;
        TextView tv_addr;
        TextView tv_rssi;
        ProgressBar pb_rssi;
    }

    /**
     * Draws each scanned device from PrinterBLE's live list, with fallback text for a missing name
     * or address and a signal bar.
     */
    public class MyListAdapter extends BaseAdapter {
        /**
         * Same singleton as the outer share, so this adapter counts exactly what the outer code
         * adds and clears.
         */
        private PrinterBLE share = PrinterBLE.getInstance();
        private LayoutInflater mInflator;
        private Context mContext;

        public MyListAdapter(Context context, LayoutInflater inflator) {
            mContext = context;
            mInflator = inflator;
        }

        @Override
        public int getCount() {  //控制listview的条数
            return share.bleDevicelist.size();
        }

        @Override
        public Object getItem(int i) {  //控制返回的对象
            return share.bleDevicelist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TabelViewCell cell;
            if (view == null) {
                //绘制item布局
                view = mInflator.inflate(R.layout.listitem_bles, null);
                cell = new TabelViewCell();
                cell.tv_name = (TextView) view.findViewById(R.id.tv_names);
                cell.tv_addr = (TextView) view.findViewById(R.id.tv_addrs);
                cell.tv_rssi = (TextView) view.findViewById(R.id.tv_rssiss);
                cell.pb_rssi = (ProgressBar) view.findViewById(R.id.pb_rssis);
                view.setTag(cell);
            } else {
                cell = (TabelViewCell) view.getTag();
            }

            //获取mdata中的数据，并且显示
            PrinterDevice device = share.bleDevicelist.get(i);
            final String name = device.getName();
            final String address = device.getAddr();
            int rssi = device.getRssi();

            // 获取设备名称,如果没有获取,就显示获取不到
            if (name != null && name.length() > 0) {
                cell.tv_name.setText(name);
            } else {
                cell.tv_name.setText(mContext.getResources().getString(R.string.unknow_name));
            }
            //显示设备mac地址地址

            if (address != null && address.length() > 0) {
                cell.tv_addr.setText(address);
            } else {
                cell.tv_addr.setText(mContext.getResources().getString(R.string.unknow_address));
            }
            // RSSI is clamped to -100..0 and shifted by 100 for the bar: -120 becomes -100 (red
            // text, shown as null, bar 0), -60 shows (-60) with bar 40, and 5 becomes 0 with bar
            // 100.
            if (rssi <= -100) {
                rssi = -100;
                cell.tv_rssi.setTextColor(Color.RED);
            } else if (rssi > 0) {
                rssi = 0;
                cell.tv_rssi.setTextColor(Color.GRAY);
            } else {
                cell.tv_rssi.setTextColor(Color.GRAY);
            }
            String str = "(" + rssi + ")";
            if (str.equals("(-100)")) {
                str = "null";
            }
            cell.tv_rssi.setText(str);
            cell.pb_rssi.setProgress(rssi + 100);
            return view;
        }
    }


    /**
     * Called from the receiver on the main thread; a null status, such as one from an out-of-range
     * ordinal, is ignored.
     */
    public void onSetStatus(PrinterStatus status, Object obj) {
        if (status == null) return;
        tv_status.setText(status.toString());
    }

    /**
     * BATTERY and VERSION show the obj text; DENSITY, SPEED, QUALITY and GAPTYPE ignore obj and
     * reread labels from KMGlobal; any other value changes nothing.
     */
    public void onSetRespond(PrinterRespond ret, Object obj) {
        if (ret == null) return;
        switch (ret) {
            case BATTERY:
                tv_battery.setText(String.valueOf(obj));
                break;
            case VERSION:
                tv_version.setText(String.valueOf(obj));
                break;
            case DENSITY:
                btnPrintDensity.setText(KMGlobal.getInstance().getPrintDensityStr());
                break;
            case SPEED:
                btnPrintSpeed.setText(KMGlobal.getInstance().getPrintSpeedStr());
                break;
            case QUALITY:
                btnPrintQuality.setText(KMGlobal.getInstance().getPrintQualityStr());
                break;
            case GAPTYPE:
                btnGapType.setText(KMGlobal.getInstance().getPrintGaptypeStr());
                break;
        }
    }

    /**
     * Progress broadcasts with a valid ordinal reach this method but change no view.
     */
    public void onSetProgress(PrintProgress progress, Object obj) {
    }

    // 显示蓝牙联接状态
    public void onSetConnStatus(final PrinterDevice dev, PrinterConnStatus connStatus) {
        // tvPrinter is refreshed for every status, but the button label only on Connected or
        // Disconnected; other statuses keep the old label, which openPrinterOnClick still reads.
        // dev is not used.
        String strPrinter = KMGlobal.getInstance().getPrinterConnInfo();
        tvPrinter.setText(strPrinter);
        if (connStatus == PrinterConnStatus.Connected) {
            btn_open.setText("断开");
        } else if (connStatus == PrinterConnStatus.Disconnected) {
            btn_open.setText("连接");
        }
    }

    /**
     * Static and reassigned on every registerBroadcastReceiver call; the switch listener also
     * registers this same object for adapter state changes, unless it is regReceiver, the one the
     * sheet registered.
     */
    static BroadcastReceiver printerBroadcastReceiver;

    /**
     * Counts registrations made in registerBroadcastReceiver; nothing decrements it, so after the
     * first Show() it stays above zero and later receivers are not registered there.
     */
    private static int ccReg = 0;
    /**
     * Activity the single registration was made with, stored alongside regReceiver.
     */
    private static Context regContext;
    /**
     * The receiver the sheet actually registered; compared by reference so the switch path neither
     * registers it twice nor unregisters it.
     */
    private static BroadcastReceiver regReceiver;

    /**
     * Bounds-checked lookup: for an enum with four constants, index 3 returns the last one while 4
     * or -1 returns null.
     */
    private static <T> T valueAt(T[] values, int index) {
        return (index >= 0 && index < values.length) ? values[index] : null;
    }

    /**
     * Builds a fresh receiver and stores it in the static field on every call, but registers it
     * only while ccReg is zero.
     */
    private void registerBroadcastReceiver() {
        //打开弹窗后注册广播
        IntentFilter filter = new IntentFilter();
        // The four custom actions carry an int "value" read as an enum ordinal; status, respond
        // and progress also read a string "obj".
        filter.addAction("com.brabevia.printaction.connection");
        filter.addAction("com.brabevia.printaction.status");
        filter.addAction("com.brabevia.printaction.respond");
        filter.addAction("com.brabevia.printaction.progresss");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_FOUND passes the filter but matches no branch in onReceive, so it only reaches
        // the log line.
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        printerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Clog.v("ACTION %s", action);
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing EXTRA_STATE defaults to 0, which matches none of the adapter state
                    // constants, so nothing happens.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            KMToast.show("--蓝牙已经关闭");
                            DialogWaiting.Hide();
                            // The switch is unchecked before unregistering, so the list still
                            // clears through the switch listener even if unregistering throws, for
                            // example because this receiver was never registered; the sheet's own
                            // receiver is not unregistered, and any exception is swallowed.
                            try {
                                switch_istrue.setChecked(false);
                                if (printerBroadcastReceiver != regReceiver)
                                    m_context.unregisterReceiver(printerBroadcastReceiver);
                            } catch (Exception e) {
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            KMToast.show("--蓝牙已经打开");
                            DialogWaiting.Hide();
                            try {
                                // Here unregistering comes first, so if it throws, the switch
                                // update and the new scan are both skipped. The sheet's
                                // registered receiver stays registered.
                                if (printerBroadcastReceiver != regReceiver)
                                    m_context.unregisterReceiver(printerBroadcastReceiver);
                                switch_istrue.setChecked(true);
                                PrinterBLE.getInstance().scan();

                            } catch (Exception e) {
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            KMToast.show("--蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // BOND_NONE and BOND_BONDED report the pairing outcome through notifyWait
                    // false or true on the print process's m_printer when it exists; BOND_BONDING
                    // is only logged.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    switch (bondstate) {
                        case BluetoothDevice.BOND_NONE:
                            Clog.v("BluetoothDevice.BOND_NONE " + device.toString());
                            if (KMGlobal.getPrintProc().m_printer != null) {
                                KMGlobal.getPrintProc().m_printer.notifyWait(false);
                            }
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            Clog.v("BluetoothDevice.BOND_BONDING " + device.toString());
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Clog.v("BluetoothDevice.BOND_BONDED " + device.toString());
                            if (KMGlobal.getPrintProc().m_printer != null) {
                                KMGlobal.getPrintProc().m_printer.notifyWait(true);
                            }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Clog.v("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
                } else if ("com.brabevia.printaction.connection".equals(action)) {
                    //普通打印机连接状态
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    // A missing "value" gives the first constant and an out-of-range one gives
                    // null, which skips onSetConnStatus.
                    PrinterConnStatus connStatus = valueAt(PrinterConnStatus.values(), intent.getIntExtra("value", 0));
                    if (connStatus != null) {
                        onSetConnStatus(dev, connStatus);
                    }
                } else if ("com.brabevia.printaction.status".equals(action)) {
                    //普通打印机发送状态消息
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    // No null check here because onSetStatus discards null itself.
                    PrinterStatus status = valueAt(PrinterStatus.values(), intent.getIntExtra("value", 0));
                    String obj = intent.getStringExtra("obj");
                    onSetStatus(status, obj);
                } else if ("com.brabevia.printaction.respond".equals(action)) {
                    //发送命令的打印机应答消息
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    // onSetRespond likewise returns early on null.
                    PrinterRespond respond = valueAt(PrinterRespond.values(), intent.getIntExtra("value", 0));
                    String obj = intent.getStringExtra("obj");
                    onSetRespond(respond, obj);
                } else if ("com.brabevia.printaction.progresss".equals(action)) {
                    //打印状态发送消息变化
                    PrinterDevice dev = intent.getParcelableExtra("dev");
                    PrintProgress progress = valueAt(PrintProgress.values(), intent.getIntExtra("value", 0));
                    String obj = intent.getStringExtra("obj");
                    if (progress != null) {
                        onSetProgress(progress, obj);
                    }
                }
            }
        };
        Intent intent = null;
        // ccReg above zero means an earlier Show() already registered a receiver, so this one is
        // only kept in the static field, where the switch listener may still register it for state
        // changes.
        if (ccReg > 0) {
            Clog.v("打印弹窗：广播原已注册");
        } else {
            // registerReceiver returns a matching sticky intent or null, and either result counts
            // as registered here.
            intent = m_context.registerReceiver(printerBroadcastReceiver, filter);
            if (intent != null)
                Clog.v("打印弹窗：广播注册成功" + intent.toString());
            else
                Clog.v("打印弹窗：广播注册成功");
            ccReg++;
            // Recorded so later comparisons can tell the registered receiver from newer ones built
            // by later Show() calls.
            regContext = m_context;
            regReceiver = printerBroadcastReceiver;
        }

    }

}
