// Launcher (not a test): the app as a user starts it, in Robolectric, with the stub server and the stand-in printer.
package com.elnofen.stub;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnofen.project.MainActivity;
import com.elnofen.stub.printer.StandInPrinter;
import com.elnofen.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * mvn -B -o test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stub server on 127.0.0.1 and pairs the stand-in printer, launches MainActivity, lets it
 * settle, saves the screen to target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        System.out.println("Server: " + StubServer.shared());
        StandInPrinter printer = StandInPrinter.pair("T10_5A3C", "DC:0D:30:00:00:01");
        System.out.println("Printer paired: " + printer.name() + " " + printer.address());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File("target/screen.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("---- the screen (" + screen.getWidth() + "x" + screen.getHeight() + "), saved to " + out.getAbsolutePath() + ", shows:");
        printTexts(root, "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("---- and a dialog over it:");
                printTexts(d.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
