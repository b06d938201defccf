package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLE scan, shared by the printer dialogs. The caller installs scanCallback (API 21 and up)
 * or leScanCallback (API 18 to 20) before scan(); the callback adds what it finds with addDevice.
 * bleDevicelist and bleDeviceaddrs are index-aligned: entry i of one belongs to entry i of the
 * other. Also holds the BLE packet size and delay the printer link uses.
 */
public class PrinterBLE {

    /** Payload bytes per write the link asks for (the MTU it requests is this plus 3). */
    public static int BLEPCKSIZENEED = 180;
    /** Payload bytes per write in use on the current link: 20 until a larger MTU is agreed. */
    public static int BLEPCKSIZEUSED = 20;
    /** Pause in ms between two writes of one block. */
    public static int BLEPRINTDELAY = 10;

    private static PrinterBLE m_instance;

    public List<PrinterDevice> bleDevicelist = new ArrayList<PrinterDevice>();
    public List<String> bleDeviceaddrs = new ArrayList<String>();
    public ScanCallback scanCallback;
    public BluetoothAdapter.LeScanCallback leScanCallback;

    private boolean scanning;

    public static synchronized PrinterBLE getInstance() {
        if (m_instance == null) {
            m_instance = new PrinterBLE();
        }
        return m_instance;
    }

    /**
     * Starts a new scan with an empty list. Does nothing when Bluetooth is off or no callback is
     * installed.
     */
    public void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        stopSearch();
        bleDevicelist.clear();
        bleDeviceaddrs.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanning = true;
                scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
            }
        } else if (leScanCallback != null) {
            scanning = true;
            adapter.startLeScan(leScanCallback);
        }
    }

    public void stopSearch() {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        if (leScanCallback != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    /** Appends to both lists, so they stay index-aligned. */
    public void addDevice(PrinterDevice dev) {
        bleDevicelist.add(dev);
        bleDeviceaddrs.add(dev.getAddr());
    }
}
