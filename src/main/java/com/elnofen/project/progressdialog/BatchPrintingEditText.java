/*
 * Collects the batch text and shows its values as grid cells. A TextWatcher re-splits the text on
 * every change into the list the grid adapter reads. Print passes the trimmed text, not the list,
 * to the listener. The main-thread handler runs the shared-file import whenever MSG_SHOW_QQ_WX
 * arrives. onCreate queues one such message so a pending file is imported on open, and show widens
 * the window.
 */
package com.elnofen.project.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.elnofen.project.R;
import com.elnofen.project.adapter.GradleViewWXQQAdapter;
import com.elnofen.project.base.IBJGlobal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Batch print: a box of comma-separated values, one label each, shown below as cells. Print hands
 * the text to the listener and closes. A file shared in from another app (WXQQEntryActivity keeps its
 * path in SharedPreferences wxqq_data/urls) fills the box through message MSG_SHOW_QQ_WX, which the
 * dialog also sends itself when it opens.
 */
public class BatchPrintingEditText extends Dialog {

    /**
     * Set through setClickListener; without it Print does nothing.
     */
    private BatchPrintingEditTextListen clickListener;
    private EditText et_batch_text;
    /**
     * The adapter reads this same list, which is cleared and refilled in place so
     * notifyDataSetChanged shows the new values.
     */
    private final List<String> values = new ArrayList<>();
    private GradleViewWXQQAdapter valuesAdapter;

    /**
     * Bound to the main looper, so the import always runs on the UI thread, wherever the message
     * is sent from.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == IBJGlobal.MSG_SHOW_QQ_WX) {
                showSharedFile();
            }
        }
    };

    public BatchPrintingEditText(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_batch_printing);
        et_batch_text = (EditText) findViewById(R.id.et_batch_text);
        valuesAdapter = new GradleViewWXQQAdapter(values, getContext());
        ((GridView) findViewById(R.id.gv_batch_values)).setAdapter(valuesAdapter);
        et_batch_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                values.clear();
                // The full-width comma is treated as ",", and blank pieces are skipped: "a，b,,c "
                // gives a, b, c.
                for (String value : s.toString().replace("，", ",").split(",")) {
                    if (!value.trim().isEmpty()) {
                        values.add(value.trim());
                    }
                }
                valuesAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_batch_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et_batch_text.getText().toString().trim();
                // Blank text or a missing listener keeps the dialog open.
                if (clickListener != null && !text.isEmpty()) {
                    clickListener.positive(text);
                    dismiss();
                }
            }
        });
        findViewById(R.id.btn_batch_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The queued message runs after onCreate returns, when the views and the text watcher are
        // in place, so the imported text also fills the grid.
        handler.sendEmptyMessage(IBJGlobal.MSG_SHOW_QQ_WX);
    }

    /**
     * Puts the values of the shared file into the box, comma-separated (lines, tabs and both
     * commas of the file separate values), and forgets the file. Waits while the box isn't built.
     */
    private void showSharedFile() {
        // Returning here leaves "urls" stored, so the message sent from onCreate can still import
        // the file.
        if (et_batch_text == null) {
            return;
        }
        SharedPreferences shared = getContext().getSharedPreferences("wxqq_data", Context.MODE_PRIVATE);
        String urls = shared.getString("urls", null);
        // A missing key, or a path that is not a regular file, changes nothing.
        if (urls == null || !new File(urls).isFile()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole file into memory; try-with-resources closes the stream even when
            // reading fails.
            try (InputStream in = new FileInputStream(urls)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            String content = new String(bytes.toByteArray(), "UTF-8");
            StringBuilder text = new StringBuilder();
            // Any comma, tab, CR or LF separates values: "a\r\nb\tc" becomes "a,b,c".
            for (String value : content.split("[,，\\t\\r\\n]")) {
                if (!value.trim().isEmpty()) {
                    text.append(text.length() > 0 ? "," : "").append(value.trim());
                }
            }
            et_batch_text.setText(text.toString());
            et_batch_text.setSelection(et_batch_text.length());
            // The key is removed only after a successful read, so each file is imported once;
            // apply writes in the background.
            shared.edit().remove("urls").apply();
        } catch (IOException e) {
            // An unreadable file leaves the box as it is.
        }
    }

    @Override
    public void show() {
        // Shows first, then stretches the window to the full screen width.
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
    }

    public interface BatchPrintingEditTextListen {
        /**
         * Receives the trimmed, non-empty text.
         */
        void positive(@NonNull String text);
    }

    /**
     * Returns this dialog so calls can be chained.
     */
    public BatchPrintingEditText setClickListener(BatchPrintingEditTextListen listener) {
        this.clickListener = listener;
        return this;
    }
}
