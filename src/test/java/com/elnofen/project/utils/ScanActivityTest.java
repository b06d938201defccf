package com.elnofen.project.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.elnofen.stub.camera.CameraStandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The barcode scan as the main screen starts it: zxing's IntentIntegrator with ScanActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void scanReturnsTheBarcodeTheCameraSees() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.install();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        IntentIntegrator integrator = new IntentIntegrator(main);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setPrompt("将标签纸包装上的一维码放入框内\n           即可获取云端模板\n");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        assertTrue(CameraStandIn.film(scan, BarcodeFormat.CODE_128, "6901234567892", 20000));

        Intent data = shadowOf(scan).getResultIntent();
        IntentResult result = IntentIntegrator.parseActivityResult(started.requestCode, shadowOf(scan).getResultCode(), data);
        assertEquals("6901234567892", result.getContents());
    }
}
