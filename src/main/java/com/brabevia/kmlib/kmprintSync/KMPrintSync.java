package com.brabevia.kmlib.kmprintSync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.T10Printer;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;

import java.util.Set;

/**
 * The app's printer: which printer, open and close. Printing, settings and queries go through
 * m_printer. The blocking calls (openPrinter, m_printer.printSynchronous, m_printer.Query...Sync)
 * belong on a worker thread; events come through the callback.
 */
public class KMPrintSync {

    public T10Printer m_printer;

    public KMPrintSync(Context context, IKMPrinterCallback callback) {
        m_printer = new T10Printer(context, callback);
    }

    /** The printer openPrinter() connects to. */
    public void setPrinter(PrinterDevice dev) {
        m_printer.setDevice(dev);
    }

    public PrintResult openPrinter() {
        return m_printer.open(m_printer.getDevice());
    }

    /** open() records dev itself, after comparing it with the printer the link is open to. */
    public PrintResult openPrinter(PrinterDevice dev) {
        return m_printer.open(dev);
    }

    public void closePrinter() {
        m_printer.close();
    }

    public boolean isPrinterOpen() {
        return m_printer.isOpen();
    }

    /**
     * Takes as printer the first supported one whose name starts with name (any when empty):
     * among the paired devices over SPP when classic is true, else among the last BLE scan.
     * Returns its type, NOPRINTER when there is none.
     */
    public PrinterType selectPrinter(String name, boolean classic) {
        String prefix = name == null ? "" : name;
        if (classic) {
            Set<BluetoothDevice> bonded = BluetoothUtils.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice bt : bonded) {
                    PrinterType type = SupportedPrinters.typeOf(bt.getName());
                    if (SupportedPrinters.isPrinter(type) && bt.getName().startsWith(prefix)) {
                        setPrinter(new PrinterDevice(bt.getName(), bt.getAddress(), AddressType.SPP));
                        return type;
                    }
                }
            }
        } else {
            for (PrinterDevice dev : PrinterBLE.getInstance().bleDevicelist) {
                if (SupportedPrinters.isPrinter(dev.getType()) && dev.getName().startsWith(prefix)) {
                    setPrinter(new PrinterDevice(dev.getName(), dev.getAddr(), AddressType.BLE));
                    return dev.getType();
                }
            }
        }
        return PrinterType.NOPRINTER;
    }

    /** Name of the chosen printer; empty when none. */
    public String getPrinterName() {
        return m_printer.getDevice().getName();
    }

    public PrinterStatus getPrinterStatus() {
        return m_printer.getPrinterStatus();
    }
}
