package com.brabevia.kmlib.kmprinter;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

/**
 * Events of a printer. They may arrive on any thread: the caller's, or the link's reader.
 * pdev is a copy of the printer's device at the time of the event.
 */
public interface IKMPrinterCallback {

    void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldParam, PrinterParam newParam);

    /** obj is the printer's name. */
    void onConnStateChange(PrinterDevice pdev, PrinterConnStatus connstatus, Object obj);

    /** obj is the printer's status code (Integer). */
    void onPrinterStateChange(PrinterDevice pdev, PrinterStatus status, Object obj);

    /** obj is an Integer for BATTERY, DENSITY, SPEED, QUALITY and GAPTYPE, a String for VERSION. */
    void onPrinterRespond(PrinterDevice pdev, PrinterRespond respond, Object obj);

    void onBondProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progress);

    void onPrinterDiscovery(PrinterDevice pdev, KMPrinterInfo prninfo);

    void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress progress, Object obj);

    void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progress);

    /** obj is the page number (Integer), never null. */
    void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress progress, Object obj);

    void onAdapterProgress(IKMPrinterAsync.AdapterInfo info, Object obj);
}
