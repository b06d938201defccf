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
 * IKMPrinterCallback that ignores every event: extend it and override the events you need.
 */
public class KMSimpleCallback implements IKMPrinterCallback {

    @Override
    public void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldParam, PrinterParam newParam) {
    }

    @Override
    public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus connstatus, Object obj) {
    }

    @Override
    public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus status, Object obj) {
    }

    @Override
    public void onPrinterRespond(PrinterDevice pdev, PrinterRespond respond, Object obj) {
    }

    @Override
    public void onBondProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progress) {
    }

    @Override
    public void onPrinterDiscovery(PrinterDevice pdev, KMPrinterInfo prninfo) {
    }

    @Override
    public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress progress, Object obj) {
    }

    @Override
    public void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress progress) {
    }

    @Override
    public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress progress, Object obj) {
    }

    @Override
    public void onAdapterProgress(IKMPrinterAsync.AdapterInfo info, Object obj) {
    }
}
