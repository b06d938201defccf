/*
 * Edits one text value in a dialog: onCreate fills the EditText with the given value and sizes the
 * window from the display, and once the dialog is shown the field gets focus, the cursor moves to
 * the end and the soft keyboard is requested.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.elnofen.project.R;

public class DialogEditText extends Dialog {
    private String m_eeName;
    private String m_eeValue;

    private android.app.Activity m_context;
    private View.OnClickListener mClickListener;
    /**
     * Package-visible and null until onCreate assigns it.
     */
    EditText text_content;

    DialogEditText(Activity context, String eeName, String eeValue) {
        super(context);
        m_context = context;
        m_eeName = eeName;
        m_eeValue = eeValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);

        Window dlgWindow = this.getWindow();
        if (dlgWindow != null) {
            Display display = m_context.getWindowManager().getDefaultDisplay();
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
        // called before the first show for the cancel button to act.
        btnCancel.setOnClickListener(mClickListener);
        text_content = (EditText) findViewById(R.id.text_content);

        this.setCancelable(true);

        if (m_eeName != null) {
            String title = "编辑:" + m_eeName;
        }

        if (m_eeValue != null) {
            text_content.setText(m_eeValue);
        }

        // Focus, cursor and keyboard are set in onShow, once the window is displayed, rather than
        // during onCreate.
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                text_content.requestFocus();
                // Places the cursor after the initial value, e.g. 3 for "abc", or at 0 when no
                // value was given; the position uses the original value's length, not the current
                // text.
                text_content.setSelection(m_eeValue == null ? 0 : m_eeValue.length());
                //获取InputMethodManager实例
                InputMethodManager inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                //弹出键盘
                if (inputMethodManager != null) {
                    // SHOW_IMPLICIT marks the request as not directly made by the user, so the
                    // system may choose not to show the keyboard.
                    inputMethodManager.showSoftInput(text_content, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void setClicker(View.OnClickListener theClicker) {
        this.mClickListener = theClicker;
    }

}
