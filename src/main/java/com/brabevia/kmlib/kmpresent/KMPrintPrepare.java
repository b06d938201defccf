/*
 * Turns a data source into rendered label models and chooses a printer for a print run.
 * prepareModels fetches data entries through ModelFactory, builds one LabelModel per entry and
 * renders its labels and bitmaps, then reports the outcome as a KMResult and leaves any failure
 * text in the helper's m_reason. getPrintParam packs the optional settings into a Bundle.
 * getDefaultPrinter picks among bonded Bluetooth printers and blocks on a nested message loop when
 * the user has to choose.
 */
package com.brabevia.kmlib.kmpresent;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.factory.ModelFactory;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindFileException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KMPrintPrepare {
    /**
     * Shared helper: it supplies the activity for data, rendering and dialogs, and it receives the
     * failure reason.
     */
    private KMPrintHelper m_ph;
    /**
     * Replaced only once data is found; after a rendering failure it still holds every model
     * built, some possibly unrendered.
     */
    public List<LabelModel> m_models;
    /**
     * 打印配置
     */
    private int printQuality=-1;
    /**
     * Each setting starts at -1, and getPrintParam sends a key only for values of 0 or more.
     */
    private int printDensity=-1;
    private int printSpeed = -1;
    private int gapType = -1;

    public KMPrintPrepare(KMPrintHelper ph) {
        m_ph = ph;
        m_models = new ArrayList<>();
    }
    /**
     * 准备打印
     */
    public KMResult prepareModels(String filename) {
        LabelModel labelModel;
        List<DataEntity> datas;

        // A null model from the factory returns before any data is read or m_models is touched.
        BaseDataModel dataModel = ModelFactory.getModel(m_ph.mActivity, BaseDataModel.class);
        if (dataModel == null)
            return KMResult.NOMODEL;
        // An empty filename reads the activity's data; any other value, null included, is passed
        // on as a file name.
        datas = "".equals(filename) ? dataModel.getData(m_ph.mActivity) : dataModel.getData(filename);

        if (datas == null || datas.size() == 0)
            return KMResult.NODATA;

        m_models = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            labelModel = new LabelModel(m_ph);
            labelModel.setPrintData(datas.get(i));
            m_models.add(labelModel);
        }
        // NoFindFileException must be caught before Exception, which maps a missing file to
        // NOFILE; every other failure becomes PRINTEXCEPTION.
        try {
            //生成打印图
            for (int i = 0; i < m_models.size(); i++) {
                labelModel = m_models.get(i);
                labelModel.getLabels(m_ph.mActivity);
                labelModel.getLabelBitmaps(true);
            }
        } catch (NoFindFileException e) {
            // The first failure stops rendering the remaining models, and its message, which may
            // be null, is left for the caller.
            m_ph.m_reason=e.getMessage();
            return  KMResult.NOFILE;
        } catch (Exception e) {
            m_ph.m_reason=e.getMessage();
            return KMResult.PRINTEXCEPTION;
        }
        return KMResult.SUCCESS;
    }

    /**
     * Direction 0 adds no key; any other value is passed through. printcopies above 1 becomes
     * PRINT_COPIES, e.g. 3 gives three copies, while 0 or 1 adds nothing.
     */
    public Bundle getPrintParam(int printcopies, int direction) {
        // With every setting at -1, direction 0 and one copy, the bundle comes back empty.
        Bundle bundle = new Bundle();
        if (printQuality >= 0)
            bundle.putInt("PRINT_QUALITY", printQuality);
        if (printDensity >= 0)
            bundle.putInt("PRINT_DENSITY", printDensity);
        if (printSpeed >= 0)
            bundle.putInt("PRINT_SPEED", printSpeed);
        if (gapType >= 0)
            bundle.putInt("GAP_TYPE", gapType);
        switch (direction) {
            case 0:
                break;
            case 1:
                bundle.putInt("PRINT_DIRECTION", direction);
                break;
            default:
                bundle.putInt("PRINT_DIRECTION", direction);
                break;
        }
        if (printcopies > 1)
            bundle.putInt("PRINT_COPIES", printcopies);

        return bundle;
    }

    /**
     * Only bonded devices with a supported printer name count. None gives NOPRINTER and one is
     * returned directly. With several, a chooser opens and this call blocks until the user picks
     * or cancels. A null bonded set returns an empty name and address.
     */
    public PrinterDevice getDefaultPrinter(final SupportedPrinters supportPrinters) throws RuntimeException {
        // Starts as NOPRINTER and is returned after the dialog loop; each listener overwrites it
        // before ending the loop.
        final PrinterDevice pdev = new PrinterDevice(PrinterType.NOPRINTER);
        // Each entry is an upper-cased name and a MAC address, kept in the bonded set's iteration
        // order, which also sets the dialog's row order.
        final List<String[]> printerlist = new ArrayList<String[]>();
        try {
            Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
            if (bondedDevices == null) return new PrinterDevice("", "");
            //得到配对设备名称和蓝牙地址
            for (BluetoothDevice d : bondedDevices) {
                String macid = d.getAddress();
                String name = d.getName();
                // A name not yet cached is null; such a device can't be told a printer.
                if (name == null || !supportPrinters.isSupported(name.toUpperCase())) continue;
                // The stored name is the upper-cased form, the same one tested by isSupported.
                printerlist.add(new String[]{name.toUpperCase(), macid});
            }
            if (printerlist.size() == 0)
                return new PrinterDevice(PrinterType.NOPRINTER);
            if (printerlist.size() == 1)
                return new PrinterDevice(printerlist.get(0)[0], printerlist.get(0)[1]);

            // 输出选择打印机对话框
            String[] lines = new String[printerlist.size()];
            for (int i = 0; i < lines.length; i++)
                lines[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];

            // Prepared only when absent, because Looper.prepare throws if this thread already has
            // a Looper; on such a thread, the loop below nests inside the running one.
            if (Looper.myLooper() == null)
                Looper.prepare();
            new android.app.AlertDialog.Builder(m_ph.mActivity).setTitle("选择打印机")
                    .setCancelable(true)
                    .setSingleChoiceItems(lines, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // pdev is final and filled through assign, because the listener
                            // cannot reassign the local.
                            pdev.assign(new PrinterDevice(printerlist.get(id)[0], printerlist.get(id)[1]));
                            // Throwing is how the nested Looper.loop is left: the exception
                            // propagates out of loop to the catch below.
                            throw new KMPrintProcess.SelectviewException();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            pdev.assign(new PrinterDevice(PrinterType.CANCEL));
                            dialog.dismiss();
                            throw new KMPrintProcess.SelectviewException();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back key or outside touch: a cancel, ending the loop as 取消 does.
                            pdev.assign(new PrinterDevice(PrinterType.CANCEL));
                            throw new KMPrintProcess.SelectviewException();
                        }
                    }).show();
            // Blocks here, running this thread's messages, until a listener throws
            // SelectviewException.
            Looper.loop();
        } catch (KMPrintProcess.SelectviewException e) {
            // 对话框选择结束，退出消息循环
        } catch (Exception e) {
            // Any other failure, such as from the Bluetooth query or the dialog, becomes a
            // RuntimeException with no message or cause.
            throw new RuntimeException();
        }

        // After a choice, pdev holds the picked device, or CANCEL when the dialog was cancelled.
        return pdev;
    }
}
