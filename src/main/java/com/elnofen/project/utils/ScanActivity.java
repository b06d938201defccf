package com.elnofen.project.utils;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode capture screen handed to IntentIntegrator (portrait, see the manifest). It scans with
 * zxing's capture manager and returns the code as the zxing result (IntentIntegrator.parseActivityResult).
 */
public class ScanActivity extends CaptureActivity {
}
