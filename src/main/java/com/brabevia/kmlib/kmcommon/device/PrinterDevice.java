/*
 * Holds one printer's identity and last reported state. A device is built from a name and address,
 * from a BLE scan sighting, or from a Parcel. clone and assign copy all eight fields.
 * writeToParcel writes them in the order CREATOR reads them back, with enums carried by name.
 * getType derives the model from the name on each call, so a new name from setDetail can change
 * the type.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;

/**
 * One printer: its name, Bluetooth address and link type, plus the last state it reported. A new
 * device has AddressType.None, status Other and battery -1 (none).
 */
public class PrinterDevice implements Parcelable, Cloneable {

    private String name = "";
    private String addr = "";
    private AddressType addressType = AddressType.None;
    private PrinterConnStatus connStatus = PrinterConnStatus.Disconnected;
    private PrinterStatus status = PrinterStatus.Other;
    private int battery = -1;
    private String version = "";
    private int rssi;

    public PrinterDevice() {
    }

    public PrinterDevice(String name, String addr, AddressType addressType) {
        // Nulls become "" and AddressType.None, so these getters never return null and
        // addressType.name() in writeToParcel has a value.
        this.name = name == null ? "" : name;
        this.addr = addr == null ? "" : addr;
        this.addressType = addressType == null ? AddressType.None : addressType;
    }

    /** A device seen by a BLE scan. */
    public PrinterDevice(BluetoothDevice device, int rssi) {
        // BluetoothDevice.getName can be null for a device that has not given a name; the
        // delegated constructor turns that into "".
        this(device.getName(), device.getAddress(), AddressType.BLE);
        this.rssi = rssi;
    }

    @Override
    public PrinterDevice clone() {
        PrinterDevice dev = new PrinterDevice();
        // clone copies through assign, so a field that assign copies is cloned too.
        dev.assign(this);
        return dev;
    }

    /** Copies every field of src into this device. */
    public void assign(PrinterDevice src) {
        // Assigning from null or from itself leaves the device unchanged.
        if (src == null || src == this) {
            return;
        }
        name = src.name;
        addr = src.addr;
        addressType = src.addressType;
        connStatus = src.connStatus;
        status = src.status;
        battery = src.battery;
        version = src.version;
        rssi = src.rssi;
    }

    public String getDesp() {
        return name + "[" + addr + "]";
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    /**
     * For example, the name "t10-ABC" gives T10, and an empty name gives NOPRINTER.
     */
    public PrinterType getType() {
        return SupportedPrinters.typeOf(name);
    }

    public void setConnStatus(PrinterConnStatus connStatus) {
        this.connStatus = connStatus;
    }

    public PrinterStatus getstatus() {
        return status;
    }

    public void setstatus(PrinterStatus status) {
        // A null status becomes Other, so status.name() in writeToParcel always has a value.
        this.status = status == null ? PrinterStatus.Other : status;
    }

    public int getbattery() {
        return battery;
    }

    public void setbattery(int battery) {
        this.battery = battery;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version == null ? "" : version;
    }

    public int getRssi() {
        return rssi;
    }

    /** Refreshes name and signal from a new sighting of the same device. */
    public void setDetail(BluetoothDevice device, int rssi) {
        // A sighting without a name keeps the name seen before; the address is never changed here.
        if (device.getName() != null) {
            this.name = device.getName();
        }
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return name + "," + addr + "," + addressType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in createFromParcel one for one, or every
        // later field is read from the wrong slot.
        dest.writeString(name);
        dest.writeString(addr);
        dest.writeString(addressType.name());
        dest.writeString(connStatus.name());
        dest.writeString(status.name());
        dest.writeInt(battery);
        dest.writeString(version);
        dest.writeInt(rssi);
    }

    public static final Creator<PrinterDevice> CREATOR = new Creator<PrinterDevice>() {
        @Override
        public PrinterDevice createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the name, address and address type are
            // read in the order they were written.
            PrinterDevice dev = new PrinterDevice(in.readString(), in.readString(), AddressType.valueOf(in.readString()));
            dev.connStatus = PrinterConnStatus.valueOf(in.readString());
            dev.status = PrinterStatus.valueOf(in.readString());
            dev.battery = in.readInt();
            dev.version = in.readString();
            dev.rssi = in.readInt();
            return dev;
        }

        @Override
        public PrinterDevice[] newArray(int size) {
            return new PrinterDevice[size];
        }
    };
}
