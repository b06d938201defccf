package com.brabevia.kmlib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmpermission.KMBroadcastReceiver;
import com.brabevia.kmlib.kmpermission.PermissionBase;
import com.brabevia.kmlib.kmpermission.PermissionCallBack;
import com.brabevia.kmlib.kmpermission.PermissionStorage;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.elnofen.project.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {

    @Test
    public void storagePermissionGrantedAndDenied() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KMApplication.setMain(a);
        final List<String> seen = new ArrayList<>();
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add("broadcast");
            }
        }, new IntentFilter(KMBroadcastReceiver.actionPermitStorage));
        PermissionCallBack cb = new PermissionCallBack() {
            public void hasPermission() { seen.add("granted"); }
            public void noPermission() { seen.add("denied"); }
        };
        PermissionStorage.check(a, cb);
        assertTrue(seen.isEmpty());
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);

        PermissionBase.onRequestResult(a, 102, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[granted, broadcast]", seen.toString());

        seen.clear();
        PermissionBase.onRequestResult(a, 102, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("[denied]", seen.toString());

        seen.clear();
        shadowOf((Application) a.getApplicationContext()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionStorage.check(a, cb);
        assertEquals("[granted]", seen.toString());
    }

    @Test
    public void promptReturnsTheButtonPressed() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KMApplication.SetcurrentActivity(a);
        assertEquals(-1, answer(com.brabevia.kmlib.R.id.tv_ok));
        assertEquals(-2, answer(com.brabevia.kmlib.R.id.tv_cancel));
        assertEquals(-3, answer(com.brabevia.kmlib.R.id.tv_retry));
        KMApplication.SetcurrentActivity(null);
        assertEquals(0, DialogPrompt.YesNo("no window"));
    }

    /**
     * Opens a prompt on a worker thread and presses one button. A click leaves the nested loop by an
     * exception; on a device the looper lives on, which Robolectric allows once told to.
     */
    private int answer(final int buttonId) throws Exception {
        final AtomicInteger result = new AtomicInteger(99);
        final Looper[] looper = new Looper[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                looper[0] = Looper.myLooper();
                result.set(DialogPrompt.YesNoRetry("打印?", "确认", "取消", "重试"));
            }
        });
        ShadowDialog.reset();
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            t.start();
            final android.app.Dialog d = MainScreen.await("the prompt", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
            new Handler(looper[0]).post(new Runnable() {
                public void run() {
                    d.findViewById(buttonId).performClick();
                }
            });
            t.join(10000);
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        return result.get();
    }
}
