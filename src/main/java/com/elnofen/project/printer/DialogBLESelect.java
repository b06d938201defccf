/*
 * Lets the user pick a Bluetooth printer. Show makes sure the adapter is on, builds a dialog whose
 * list reads the device list held by the PrinterBLE instance, installs a scan callback and starts
 * a scan. Each scan hit goes through deviceFound, which adds a new address or, on every 31st
 * repeat sighting, refreshes a known one, with list changes posted to the UI thread. Tapping a row
 * stops the search, sends the device to the caller's Handler as message 1 and dismisses the
 * dialog. If Bluetooth is off, Show registers mBluetoothOpenReceiver, requests power-on and calls
 * itself again once the adapter reports STATE_ON; two static helpers also turn a JSON array or
 * classic discovery broadcasts into SimpleAdapter rows.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.elnofen.project.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth printer picker dialog. The dialog, activity, result handler and discovery receiver are
 * static so that Hide() can reach them without an instance. Each Show call overwrites them.
 */
public class DialogBLESelect {
    /**
     * The one open picker; Hide dismisses it and sets it to null.
     */
    private static Dialog dlg;
    private static Activity m_context;
    /**
     * Receives the chosen device; when null, a row tap only stops the search and closes the
     * dialog.
     */
    private static Handler selectHandler;
    /**
     * Holds the device list and address list that deviceFound fills and the adapter draws;
     * MyListAdapter fetches its own reference from the same getInstance() call.
     */
    private PrinterBLE share = PrinterBLE.getInstance();
    private ListView lv_devices;
    private MyListAdapter adapter;

    /**
     * Set by loadData to the ACTION_FOUND receiver it registers.
     */
    private static BroadcastReceiver mReceiver;

    /**
     * Shows the BLE device list and starts a scan. If the adapter is off, it requests power-on and
     * returns without building the list. The state receiver then shows it once STATE_ON arrives.
     */
    public void Show(Activity theActivity, Handler _handler) {
        m_context = theActivity;
        selectHandler = _handler;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so the method shows a toast
        // and builds nothing.
        if (adapter == null) {
            KMToast.show("无蓝牙设备");
            return;
        }

        // Any state other than STATE_ON, including turning on or off, takes this path; the waiting
        // dialog stays up until the receiver sees STATE_ON or STATE_OFF.
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            DialogWaiting.Show("正在搜索...", theActivity, true, false, null);

            // open bluetooth
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//监听蓝牙状态变化
            // Registered before the power-on request so that the STATE_ON broadcast that follows
            // it is received.
            m_context.registerReceiver(mBluetoothOpenReceiver, filter);
            BluetoothUtils.bluetoothAdapterOpen(m_context, 1);
            return;
        }
        // initViewer must run first because deviceFound calls notifyDataSetChanged on the adapter
        // it creates; setBLECallBack then installs the callback that feeds deviceFound before
        // share.scan() is called.
        initViewer();
        setBLECallBack();
        share.scan();
    }

    private void initViewer() {
        View view = LayoutInflater.from(m_context).inflate(R.layout.dialog_select_ble, null);
        Button btnScan = (Button) view.findViewById(R.id.btnScan);
        Button stop = (Button) view.findViewById(R.id.btnStop);

        // Only btnScan has an action in MyClickListener; clicks on btnStop reach onClick but match
        // no branch.
        btnScan.setOnClickListener(new MyClickListener());
        stop.setOnClickListener(new MyClickListener());

        lv_devices = (ListView) view.findViewById(R.id.listview);
        adapter = new MyListAdapter(m_context, (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        lv_devices.setAdapter(adapter);
        lv_devices.setOnItemClickListener(onItemClicker);

        // Dismisses any picker left from an earlier Show before dlg is replaced, so only one is
        // open at a time.
        Hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context); // 创建提示框
        builder.setView(view);
        dlg = builder.create();
        dlg.show();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // Back press or an outside touch goes through Hide, which clears dlg; within this file
        // only a row tap calls share.stopSearch().
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Hide();
            }
        });
    }

    private void setDlgSize(Dialog dialog) {
        Window dlgWindow = dialog.getWindow();
        if (dlgWindow != null) {
            dlgWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams lp = dlgWindow.getAttributes();
            lp.x = 0;
            lp.y = 200;
            lp.width = 800;
            lp.height = 800;
            lp.alpha = 0.89f;
            dlgWindow.setAttributes(lp);
        }
    }

    /**
     * Repeated calls do nothing once dlg is null.
     */
    public  static void Hide() {
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }

    /**
     * Maps each JSON entry to a row with the keys title, address and img that loadData also uses;
     * a missing name or address makes getString throw and aborts the whole conversion, and an
     * empty array gives an empty list. E.g. one entry {name: P1, address: A} yields {title=P1,
     * address=A, img=print2}.
     */
    static List<Map<String, Object>> getData(JSONArray devicelist) throws JSONException {
        List<Map<String, Object>> mData = new ArrayList<>();
        for (int i = 0, size = devicelist.length(); i < size; ++i) {
            JSONObject objItem = devicelist.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            map.put("title", objItem.getString("name"));
            map.put("address", objItem.getString("address"));
            map.put("img", R.drawable.print2);
            mData.add(map);
        }
        return mData;
    }

    /**
     * Registers a receiver for classic discovery results and then restarts discovery; mData must
     * be the list behind the SimpleAdapter, because the receiver appends to it and then
     * invalidates that adapter to redraw.
     */
    protected static void loadData(Context theContext,
                                   BluetoothAdapter theAdapter, final List<Map<String, Object>> mData, final SimpleAdapter adapter) {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    // Devices without a name are skipped because rows are deduplicated by name.
                    if (device.getName() == null) {
                        return;
                    }
                    // Duplicates are matched by name, not address: two printers with the same name
                    // show as one row that keeps the first address seen.
                    boolean found = false;
                    if (mData != null) {
                        for (int i = 0; i < mData.size(); ++i) {
                            if (device.getName().equals(mData.get(i).get("title"))) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("title", device.getName());
                        map.put("address", device.getAddress());
                        map.put("img", R.drawable.print2);
                        mData.add(map);
                        adapter.notifyDataSetInvalidated();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        theContext.registerReceiver(mReceiver, filter);
        // Cancelling first ends any discovery already running so startDiscovery begins a fresh
        // pass.
        theAdapter.cancelDiscovery();//取消搜索
        theAdapter.startDiscovery();//开启搜索
    }

    /**
     * Chooses the callback type by API level: ScanCallback from 21, LeScanCallback from 18 to 20,
     * and none below 18; both forward the device and RSSI to deviceFound.
     */
    private void setBLECallBack() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            share.scanCallback = new ScanCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final BluetoothDevice device = result.getDevice();
                    final int rssi = result.getRssi();//获取蓝牙信号值
                    deviceFound(device, rssi);
                }

            };
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            share.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    deviceFound(device, rssi);
                }
            };
        }
    }

    /**
     * Counts repeat sightings across all listed addresses, not per device, and drives the refresh
     * in deviceFound.
     */
    private int theSameCount = 0;

    /**
     * A new address becomes a PrinterDevice added to the shared list. A known address only bumps
     * the counter, and when it passes 30 (the 31st repeat) it resets to 0 and that entry's detail
     * and RSSI are updated, which limits redraws while devices keep advertising. All list changes
     * and adapter notifications go through runOnUiThread.
     */
    private void deviceFound(final BluetoothDevice device, final int rssi) {
        // The size check short-circuits an empty list; the address list decides whether the device
        // is already known.
        if (share.bleDevicelist.size() > 0 && share.bleDeviceaddrs.contains(device.getAddress())) {
            theSameCount++;
            if (theSameCount > 30) {
                theSameCount = 0;
                // The index is looked up before posting and relies on bleDeviceaddrs and
                // bleDevicelist keeping the same positions.
                final int index = share.bleDeviceaddrs.indexOf(device.getAddress());
                m_context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.bleDevicelist.get(index).setDetail(device, rssi);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            return;
        }
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrinterDevice theDevice = new PrinterDevice(device, rssi);
                share.addDevice(theDevice);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Stops the search first, then rebuilds the chosen entry as a new PrinterDevice carrying only
     * name, address and AddressType.BLE, and sends it with what = 1. The position indexes
     * bleDevicelist directly because MyListAdapter draws rows from that same list in the same
     * order.
     */
    private AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            share.stopSearch();
            PrinterDevice device = share.bleDevicelist.get(position);
            String address = device.getAddr();
            String name = device.getName();
            PrinterDevice theSelectedDevice = new PrinterDevice(name, address, AddressType.BLE);
            if (selectHandler != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = theSelectedDevice;
                selectHandler.sendMessage(msg);
            }
            Hide();
        }
    };

    /**
     * Waits for the adapter to finish turning on or off. The empty catches swallow the unregister
     * failure that occurs when the receiver is no longer registered, and any error from Show.
     */
    BroadcastReceiver mBluetoothOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                //监听蓝牙状态变化
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches no case and is ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            //蓝牙正在打开中
                            KMToast.show("--蓝牙正在打开中");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙已经打开
                            KMToast.show("--蓝牙已经打开");
                            DialogWaiting.Hide();
                            try {
                                // Unregistered before calling Show again, so the second call,
                                // which now finds STATE_ON, builds the list instead of registering
                                // the receiver a second time.
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);
                                // build the list and start search
                                Show(m_context, selectHandler);
                            } catch (Exception e) {
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            //蓝牙正在关闭中
                            KMToast.show("--蓝牙正在关闭中");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //蓝牙已经关闭
                            KMToast.show("--蓝牙已经关闭");
                            // STATE_OFF ends the wait without showing the list.
                            DialogWaiting.Hide();
                            try {
                                m_context.unregisterReceiver(mBluetoothOpenReceiver);
                            } catch (Exception e) {
                            }
                            break;
                    }
                    break;
            }
        }
    };

    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnScan) {
                share.scan();
            }
        }
    }

    /**
     * Holds no copy of the devices: every call reads bleDevicelist at draw time, so
     * notifyDataSetChanged after any list change is enough to redraw.
     */
    public class MyListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflator;
        private PrinterBLE share = PrinterBLE.getInstance();

        public MyListAdapter(Context c, LayoutInflater inflator) {
            mContext = c;
            mInflator = inflator;
        }

        @Override
        public int getCount() {
            return share.bleDevicelist.size();
        }

        @Override
        public Object getItem(int position) {
            return share.bleDevicelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their TabelViewCell in the view tag, so findViewById runs only
            // when a new row is inflated.
            MyListAdapter.TabelViewCell holder;
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_ble, null);
                holder = new MyListAdapter.TabelViewCell();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
                holder.tv_rssi = (TextView) convertView.findViewById(R.id.tv_rssi);
                holder.pb_rssi = (ProgressBar) convertView.findViewById(R.id.pb_rssi);
                convertView.setTag(holder);
            } else {
                holder = (MyListAdapter.TabelViewCell) convertView.getTag();
            }
            PrinterDevice device = share.bleDevicelist.get(position);
            String name = device.getName();
            String address = device.getAddr();
            int rssi = device.getRssi();
            // Null or empty names and addresses fall back to string resources.
            if (name != null && name.length() > 0) {
                holder.tv_name.setText(name);
            } else {
                holder.tv_name.setText(mContext.getResources().getString(
                        R.string.unknow_name));
            }
            if (address != null && address.length() > 0) {
                holder.tv_addr.setText(address);
            } else {
                holder.tv_addr.setText(mContext.getResources().getString(
                        R.string.unknow_address));
            }
            // Clamps RSSI to the range -100..0 for the bar: -100 or lower turns the text red and
            // counts as no signal, and positive values become 0. E.g. -65 shows (-65) with
            // progress 35, -120 shows null with progress 0, and 5 shows (0) with progress 100.
            if (rssi <= -100) {
                holder.tv_rssi.setTextColor(Color.RED);
                rssi = -100;
            } else if (rssi > 0) {
                holder.tv_rssi.setTextColor(Color.GRAY);
                rssi = 0;
            } else {
                holder.tv_rssi.setTextColor(Color.GRAY);
            }
            String tvrssi = "(" + rssi + ")";
            if (tvrssi.equals("(-100)"))
                tvrssi = "null";
            holder.tv_rssi.setText(tvrssi);
            holder.pb_rssi.setProgress(rssi + 100);
            return convertView;
        }

        class TabelViewCell {
            TextView tv_name;
            TextView tv_addr;
            TextView tv_rssi;
            ProgressBar pb_rssi;
        }
    }
}
