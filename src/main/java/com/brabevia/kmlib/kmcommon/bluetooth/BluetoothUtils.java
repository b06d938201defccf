package com.brabevia.kmlib.kmcommon.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Set;

/**
 * Bluetooth adapter helpers for the printer dialogs.
 */
public class BluetoothUtils {

    /**
     * Asks the user to switch Bluetooth on; the result comes to ctx with requestCode, and the
     * adapter then broadcasts ACTION_STATE_CHANGED. Does nothing when it is on or absent.
     */
    public static void bluetoothAdapterOpen(Activity ctx, int requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.isEnabled()) {
            return;
        }
        ctx.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    /** The paired devices; null when the phone has no Bluetooth. */
    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getBondedDevices();
    }
}
