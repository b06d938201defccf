/*
 * Lets the user pick a paired or discovered Bluetooth printer from a dialog pinned to the bottom
 * of the screen, then connects to it through KMGlobal. Show either asks for the adapter to be
 * turned on and waits for mBluetoothReceiver to see STATE_ON, or runs a permission check; both
 * paths reach doSearchBlueDevice, which builds the list with loadbluetoothlist before opening the
 * dialog. The list starts with bonded devices that pass PublicMethod.isDevice and grows as
 * discovery broadcasts arrive. A click saves name, address and position to the
 * connect_printer_parameter preferences, which getConnectPrinter later reads to reconnect on a
 * worker thread. All state is static, so every call shares one context, dialog, adapter and list.
 */
package com.elnofen.project.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmpermission.PermissionBluetooth;
import com.brabevia.kmlib.kmpermission.PermissionBluetoothCallBack;
import com.elnofen.project.R;
import com.elnofen.project.printer.adapter.DialogSppAdapter;
import com.elnofen.project.utils.PublicMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSPPSelect {

	/**
	 * Activity set by Show and getConnectPrinter; later calls replace it. It is used to inflate
	 * views, register receivers, build the dialog and post back to the UI thread.
	 */
	private static Activity m_context;
	/**
	 * Current picker dialog; Hide dismisses it and nulls it, so a new picker can replace an open
	 * one.
	 */
	private static Dialog dlg;
	/**
	 * Assigned only in loadbluetoothlist, so doSearchBlueDevice and onItemClicker depend on that
	 * method having run first.
	 */
	private static BluetoothAdapter bluetoothAdapter;

	/**
	 * Registered only while waiting for the adapter to come on, from Show or from the switch. On
	 * STATE_OFF or STATE_ON it unregisters itself, so the next registration starts fresh; the
	 * TURNING states only show a toast.
	 */
	private static BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			switch (action) {
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					// A missing extra gives 0, which is none of the four state constants, so
					// nothing happens.
					switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
						case BluetoothAdapter.STATE_OFF: {
							KMToast.show("--蓝牙已经关闭");
							DialogWaiting.Hide();
							try {
								// unregisterReceiver throws when the receiver is not registered;
								// the catch ignores that.
								m_context.unregisterReceiver(mBluetoothReceiver);
							} catch (Exception e) {
							}
							break;
						}
						case BluetoothAdapter.STATE_TURNING_OFF: {
							KMToast.show("--蓝牙正在关闭中");
							break;
						}
						case BluetoothAdapter.STATE_ON: {
							KMToast.show("--蓝牙已经打开");
							DialogWaiting.Hide();
							try {
								m_context.unregisterReceiver(mBluetoothReceiver);
								// This call is in the same try as the unregister, so the picker
								// opens only if the unregister succeeds.
								doSearchBlueDevice(); // 展开子对话框
							} catch (Exception e) {
							}
							break;
						}
						case BluetoothAdapter.STATE_TURNING_ON: {
							KMToast.show("--蓝牙正在打开中");
							break;
						}
					}
			}
		}
	};

	public static void Hide()
	{
		if (dlg != null)
		{
			dlg.dismiss();
			dlg = null;
		}
	}

	/**
	 * Without an adapter it only shows a toast. The permission check runs only when the adapter is
	 * already on; otherwise the receiver opens the picker once the state reaches STATE_ON.
	 */
	public static void Show(Activity context)
	{
		m_context = context;

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if(ba == null)
		{
			KMToast.show("本机无蓝牙设备");
			return;
		}

		int state = ba.getState();
		if(state!=BluetoothAdapter.STATE_ON)
		{
			// The back key can cancel this dialog, and it has no cancel button; the receiver hides
			// it when the state reaches on or off.
			DialogWaiting.Show("正在搜索...", context, true,false,null);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			m_context.registerReceiver(mBluetoothReceiver, filter);
			BluetoothUtils.bluetoothAdapterOpen(m_context,1);
		}
		else
		{
			PermissionBluetooth.check(m_context, new PermissionBluetoothCallBack() {
				@Override
				public void hasPermission() {
					doSearchBlueDevice();
				}
			});
		}
	}

	private static Switch switch_istrue_spp;
	private static void doSearchBlueDevice()
	{
		// The list is filled before the dialog is created. If getData fails, loadbluetoothlist has
		// already hidden any picker, and this method returns without showing one.
		View layout = LayoutInflater.from(m_context).inflate(R.layout.dialog_select_spp, null);

		TextView title = (TextView) layout.findViewById(R.id.tv_title);
		switch_istrue_spp = (Switch) layout.findViewById(R.id.switch_istrue_spp);
		title.setText("搜索蓝牙打印机");
		final LinearLayout ll = (LinearLayout) layout.findViewById(R.id.bluetoothselectcontent);

		if (loadbluetoothlist(ll,m_context) == false) {
			return;
		}

		// Dismisses an earlier picker so that dlg points only at the new one.
		Hide();

		// 构建一个打印机选择对话框
		AlertDialog.Builder dlgb = new AlertDialog.Builder(m_context);
		dlgb.setView(layout);

		dlg = dlgb.create();

		// Sets a transparent background and full width, and pins the dialog to the bottom edge.
		Window mWindow = dlg.getWindow();
		if (mWindow != null) {
			mWindow.setGravity(Gravity.BOTTOM);
			mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			DisplayMetrics dm = new DisplayMetrics();
			m_context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			WindowManager.LayoutParams params = mWindow.getAttributes();
			params.gravity = Gravity.BOTTOM;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			mWindow.setAttributes(params);
		}

		dlg.setCancelable(true);
		// Cancelling resumes the printer monitor that getConnectPrinter pauses when no printer is
		// saved.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				ThreadAutoMonitorPrinter.resumeMonitor();
				Hide();

			}
		});
		dlg.show();
		// The switch is set before its listener is attached, so the state copied from the adapter
		// here does not start or stop Bluetooth.
		if(bluetoothAdapter.isEnabled()){
			switch_istrue_spp.setChecked(true);
			ll.setVisibility(View.VISIBLE);
		}else{
			switch_istrue_spp.setChecked(false);
			DialogSppAdapter.changeSelectedName("1");//清除已选打印机名
			DialogSppAdapter.changeSelected(-1);//默认选中的位置-1
			ll.setVisibility(View.GONE);
		}

		switch_istrue_spp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(b){//开启蓝牙
					ll.setVisibility(View.VISIBLE);
					// Registers the state receiver only when the adapter is not on yet; if it is
					// already on, turning the switch on only shows the list.
					if(bluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON){
						IntentFilter filter = new IntentFilter();
						filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
						m_context.registerReceiver(mBluetoothReceiver, filter);
						BluetoothUtils.bluetoothAdapterOpen(m_context,1);
					}
				}else{//关闭蓝牙
					if(!b){//关闭蓝牙
						ll.setVisibility(View.GONE);
						DialogSppAdapter.changeSelectedName("1");//清除已选打印机名
						DialogSppAdapter.changeSelected(-1);//默认选中的位置-1
						// Clears the selection, then turns the adapter off.
						bluetoothAdapter.disable();
					}
				}
			}
		});
	}

	/**
	 * Creates a new ListView and DialogSppAdapter, stores both in the static fields, starts
	 * discovery into the same row list, and puts the ListView in ll. Returns false only when
	 * getData throws, after calling Hide.
	 */
	static boolean loadbluetoothlist(LinearLayout ll,Context context) {

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		//获取已绑定的列表
		JSONArray ja = null;
		try {
			ja = ListBondedDevices(bluetoothAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<Map<String, Object>> mData = null;

		try {
			mData = getData(ja);
		} catch (JSONException e) {
			e.printStackTrace();
			Hide();
			return false;
		}
		// The discovery receiver swaps adapters on this static listView.
		listView = new ListView(m_context);
		sppAdapter = new DialogSppAdapter(mData, m_context);
		listView.setAdapter(sppAdapter);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(onItemClicker);
		searchSPPdevices(context,bluetoothAdapter,mData, sppAdapter);
		ll.removeAllViews();
		ll.addView(listView);
		return true;
	}

	/**
	 * Reconnects only when name, address and position are all non-blank. For example name "P1", a
	 * stored address and position "0" start openPrinter on a worker thread; if any of them is
	 * blank, the monitor is paused instead.
	 */
	public static void getConnectPrinter(Activity context) {
		m_context = context;
		final SharedPreferences sharedPre = m_context.getSharedPreferences("connect_printer_parameter", m_context.MODE_PRIVATE);
		final String name = sharedPre.getString("name", "");
		String address = sharedPre.getString("address", "");
		String position = sharedPre.getString("position", "");//获得选中的位置
		if (name.trim().length() > 0 && address.trim().length() > 0 && position.trim().length() > 0) {
			DialogSppAdapter.changeSelectedName(name);
			PrinterDevice device = new PrinterDevice(name, address, AddressType.SPP);
			KMGlobal.getInstance().setDevice(device);
			new Thread(new Runnable() {
				@Override
				public void run() {
					KMGlobal g = KMGlobal.getInstance();
					PrintResult pr = g.printerSync.openPrinter(g.getDevice());
					if (pr == PrintResult.IsOK) {
						KMToast.show("打印机联接成功");
						// notifyDataSetChanged must run on the UI thread, so it is posted back
						// through runOnUiThread.
						m_context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogSppAdapter.changeSelectedName(name);
								if (sppAdapter != null) {
									sppAdapter.notifyDataSetChanged();
								}
							}
						});
					} else {
						// On failure the selected name is cleared from the worker thread.
						DialogSppAdapter.changeSelectedName("1");//清除已选打印机名
					}
				}
			}).start();
		} else {
			ThreadAutoMonitorPrinter.pauseMonitor();
		}
	}

	/**
	 * Opens the current KMGlobal device off the UI thread and dismisses dlg only when the result
	 * is IsOK.
	 */
	public static void doOpenPrinter() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Clog.v("同步连接打印机");
				KMGlobal g = KMGlobal.getInstance();
				PrintResult pr = g.printerSync.openPrinter(g.getDevice());
				if (pr == PrintResult.IsOK) {
					KMToast.show("打印机联接成功");
					dlg.dismiss(); // 连接成功，关闭
				}
			}
		}).start();
	}

	/**
	 * Stops discovery before connecting, closes any open printer, and stores the clicked device in
	 * KMGlobal and in preferences. The connection itself is left to
	 * ThreadAutoMonitorPrinter.askConnect.
	 */
	private static AdapterView.OnItemClickListener onItemClicker = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			bluetoothAdapter.cancelDiscovery();
			sppAdapter.changeSelected(i);
			sppAdapter.notifyDataSetChanged();
			// Each row is a map with name and address keys, built by getData or by the discovery
			// receiver.
			HashMap map = (HashMap) adapterView.getItemAtPosition(i);
			if (KMGlobal.getPrintProc().isPrinterOpen()) {
				KMGlobal.getPrintProc().closePrinter();
			}

			String address = (String) map.get("address");
			String name = (String) map.get("name");
			sppAdapter.changeSelectedName(name);
			PrinterDevice device = new PrinterDevice(name, address, AddressType.SPP);
			KMGlobal g = KMGlobal.getInstance();
			g.setDevice(device);
			g.saveIni();
			SharedPreferences sharedPre = m_context.getSharedPreferences("connect_printer_parameter", m_context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			editor.putString("name", name);
			editor.putString("address", address);
			// The position is saved as text; getConnectPrinter only checks that it is non-blank.
			editor.putString("position", String.valueOf(i));
			// commit writes synchronously, so the values are stored before askConnect runs.
			editor.commit();
			ThreadAutoMonitorPrinter.askConnect();


			Hide();
			// After the picker closes, the selected name becomes whatever name the print process
			// reports.
			String printerName = KMGlobal.getPrintProc().getPrinterName();
				Clog.v("新的打印机"+printerName+","+KMGlobal.getInstance().getDevice().toString());
				sppAdapter.changeSelectedName(printerName);
		}
	};

	/**
	 * A message with what 0 refreshes sppAdapter; other values are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// 通知已选择的打印机改变了
				case 0:
					sppAdapter.notifyDataSetChanged();
					break;
			}
		};
	};

	/**
	 * Builds one JSON object per bonded device whose name is non-blank, holding name, address, id
	 * (the address again) and class when known. No bonded devices gives an empty array.
	 */
	static JSONArray ListBondedDevices(BluetoothAdapter ba) throws JSONException {
		JSONArray deviceList = new JSONArray();
		Set<BluetoothDevice> pairedDevices = ba.getBondedDevices(); // 一次性全部填好
		for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
			BluetoothDevice bd = iterator.next();
			JSONObject device = new JSONObject();
			if(bd.getName()==null || bd.getName().equals("")){

			}else {
				device.put("name", bd.getName());
				device.put("address", bd.getAddress());
				device.put("id", bd.getAddress());

				if (bd.getBluetoothClass() != null) {
					device.put("class", bd.getBluetoothClass().getDeviceClass());
				}

				deviceList.put(device);
			}

		}
		return deviceList;

	}

	/**
	 * Keeps only the entries whose name passes PublicMethod.isDevice. For example, 3 bonded
	 * devices with 1 match give 1 row with name, address and icon.
	 */
	static List<Map<String, Object>> getData(JSONArray deviceList) throws JSONException {

		List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

		for (int i = 0, len = deviceList.length(); i < len; i++) {
			JSONObject jsondev = deviceList.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			if (PublicMethod.isDevice(jsondev.getString("name"))) {
				map.put("name", jsondev.getString("name"));
				map.put("address", jsondev.getString("address"));
				map.put("img", R.drawable.print2);
				datalist.add(map);
			}
		}
		return datalist;
	}

	// 查找SPP设备
	private static BroadcastReceiver mReceiver = null;
	/**
	 * The context mReceiver was registered on, kept so that the same context can unregister it.
	 */
	private static Context mReceiverContext;
	/**
	 * Replaced by loadbluetoothlist and again by every matching discovery result; onItemClicker
	 * and getConnectPrinter use whichever one is current.
	 */
	public static DialogSppAdapter sppAdapter;
	public static SimpleAdapter adapter;
	public static ListView listView;

	private static void searchSPPdevices(final Context context, BluetoothAdapter theAdapter, final List<Map<String, Object>> mData,
										 final DialogSppAdapter adapter) {

		// Each call replaces the receiver, unregistered from the context it was registered on, so
		// found devices go into this call's mData and adapter and reach this call's activity.
		if (mReceiver != null) {
			try {
				mReceiverContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
		}
		// Handles ACTION_FOUND only. Devices with no name, devices of type LE and names that fail
		// isDevice are dropped.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (null == device)
						return;

					String strDesc = device.getName();
					if (strDesc == null)
						return;
					Clog.v("搜到:" + strDesc);
					// 查找SPP设备
					if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
						HashMap<String, Object> map = new HashMap<>();
						if (PublicMethod.isDevice(device.getName())){
							map.put("name", device.getName());
							map.put("address", device.getAddress());
							map.put("img", R.drawable.print2);
							// mData keeps every found entry, duplicates included; only the list
							// built below is deduplicated.
							mData.add(map);
							adapter.notifyDataSetInvalidated();
							// 去重后重建列表适配器
							Set<Map<String, Object>>  s = new LinkedHashSet<>();
							s.addAll(mData);
							List<Map<String, Object>> list = new ArrayList<>();
							list.addAll(s);
							System.out.println(list.toString());
							// A new adapter is set on the static listView for every matching
							// device found.
							DialogSPPSelect.sppAdapter = new DialogSppAdapter(list, DialogSPPSelect.m_context);
							DialogSPPSelect.listView.setAdapter(DialogSPPSelect.sppAdapter);
						}
					} else {
						Clog.v("BLE 设备");
					}
				}
			}
		};
		// 注册 启动广播接受者
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The receiver is registered on the caller's context, which is recorded so a later call
		// can unregister it there.
		context.registerReceiver(mReceiver, filter);
		mReceiverContext = context;
		// 开始搜索
		theAdapter.cancelDiscovery();// 先停止再重新扫描
		theAdapter.startDiscovery();

	}


}
