/*
 * Shows the update prompt. showDialogs posts the dialog's creation to the main thread, fills in
 * version, size and notes, and wires two buttons. "Now" opens the url through an ACTION_VIEW
 * intent and closes the dialog; "later" only closes it.
 */
package com.elnofen.project.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnofen.project.R;

/**
 * The "new version" prompt: version, size and notes, and a button that opens the download url.
 */
public class DialogUntils {

    /** Callers run on worker threads, so the dialog is built and shown on the main thread. */
    public static void showDialogs(final Context context, final String url, final String version, final String size, final String msg) {
        // The dialog is posted to the main thread even when the caller is already on it, so it
        // appears after the current task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, R.style.RoundCornerDialog);
                dialog.setContentView(R.layout.dialog_update);
                ((TextView) dialog.findViewById(R.id.tv_update_version)).setText("发现新版本 " + version);
                ((TextView) dialog.findViewById(R.id.tv_update_size)).setText("大小：" + size);
                ((TextView) dialog.findViewById(R.id.tv_update_msg)).setText(msg);
                dialog.findViewById(R.id.tv_update_now).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK lets the activity start from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.tv_update_later).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
