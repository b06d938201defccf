/*
 * Shows a full-width bottom sheet of seven actions and a cancel button. Any tap closes it; an
 * action tap also hands its position in ITEMS to the listener.
 */
package com.elnofen.project.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elnofen.project.R;

/**
 * The "more" bottom sheet. A tap closes it and hands the item's index to the listener:
 * 0 font, 1 time, 2 date, 3 quick print, 4 banner print, 5 text print, 6 batch print.
 */
public class MoreDialog extends Dialog implements View.OnClickListener {

    /**
     * The array order defines the index passed to positive, so a new item must be appended to keep
     * the existing indexes.
     */
    private static final int[] ITEMS = {R.id.tv_more_font, R.id.tv_more_time, R.id.tv_more_date,
            R.id.tv_more_quick_print, R.id.tv_more_banner_print, R.id.tv_more_text_print, R.id.tv_more_batch_print};
    private ClickListener clickListener;

    public MoreDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_blank2);
        for (int id : ITEMS) {
            findViewById(id).setOnClickListener(this);
        }
        // The cancel button shares onClick; its id is not in ITEMS, so it only closes the sheet.
        findViewById(R.id.btn_more_cancel).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Only the width is changed; the height keeps the window's own value.
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so every click closes the sheet, even with no listener set.
        dismiss();
        // Each id appears once in ITEMS, so at most one index is reported per tap.
        for (int i = 0; i < ITEMS.length; i++) {
            if (v.getId() == ITEMS[i] && clickListener != null) {
                clickListener.positive(i);
            }
        }
    }

    public interface ClickListener {
        void positive(@NonNull int index);
    }

    /**
     * Returns this for chaining; with a null listener, taps only close the sheet.
     */
    public MoreDialog setClickListener(ClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
