/*
 * Shows a NumberPicker with a cancel button in a dialog sized from the display, optionally preset
 * to a starting value given with a name.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import com.elnofen.project.R;

public class DialogEditNum extends Dialog {
    private String eeName;
    private int eeValue;
    private android.app.Activity context;
    private View.OnClickListener mClickListener;
    private NumberPicker numberPicker;

    public DialogEditNum(Activity context) {
        super(context);
        this.context = context;
    }

    public DialogEditNum(Activity context, String mEeName, int mEeValue) {
        super(context);
        this.context = context;
        this.eeName = mEeName;
        this.eeValue = mEeValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_num);

        Window dlgWindow = this.getWindow();
        if (dlgWindow != null) {
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            WindowManager.LayoutParams lp = dlgWindow.getAttributes();
            // Width comes from the display's y size and height from its x size, each at 60%: a
            // 1080x1920 display gives a 1152x648 window.
            lp.width = (int) (size.y * 0.6);
            lp.height = (int) (size.x * 0.6);
            dlgWindow.setAttributes(lp);
        }
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        // mClickListener is read here, when the dialog is first created, so setClicker must be
        // called before the first show for the button to respond.
        btnCancel.setOnClickListener(mClickListener);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        this.setCancelable(true);

        // The value is applied only when a name was passed, so the one-argument constructor leaves
        // the picker at its layout default.
        if (eeName != null) {
            numberPicker.setValue(eeValue);
        }
    }

    public void setClicker(View.OnClickListener theClicker) {
        this.mClickListener = theClicker;
    }

}
