/*
 * A bottom-anchored dialog where the user picks one of two positions with a radio group and then
 * confirms or cancels printing. onCreate inflates the layout and wires both buttons and the radio
 * group. The group's listener stores the chosen position in a static field. Confirming passes that
 * value to the listener set through setClickListener and then dismisses. show resizes the window
 * after the base show call, so the layout params apply to a window that already exists.
 */
package com.elnofen.project.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnofen.project.R;
import com.elnofen.project.utils.CommonUtils;

public class StreetFighter extends Dialog implements View.OnClickListener {

    private StreetFighterListen clickListener;
    private Button btn_confirm_and_print;
    private Button btn_cancel_printing;
    /**
     * Static, so every instance shares it; it holds 1 or 2, the last position chosen.
     */
    private static int radioButtonId = 1;

    public StreetFighter(Context context) {
        this(context, R.style.ActionSheetDialogStyle);
    }

    public StreetFighter(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_fighter);
        if (getWindow() == null) {
            return;
        }

        btn_confirm_and_print = (Button) findViewById(R.id.btn_confirm_and_print);
        btn_confirm_and_print.setOnClickListener(this);

        btn_cancel_printing = (Button) findViewById(R.id.btn_cancel_printing);
        btn_cancel_printing.setOnClickListener(this);


        //按钮选中状态
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Reset to 1 each time the content is created, so a new dialog starts at position 1
        // whatever an earlier dialog chose.
        radioButtonId = 1;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is mapped by the button's visible label; a label matching neither
                // text leaves the previous value as it was.
                int rid = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(rid);

                if (radioButton.getText().toString().equals("位置1")) {
                    radioButtonId = 1;
                } else if (radioButton.getText().toString().equals("位置2")) {
                    radioButtonId = 2;
                }

            }
        });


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
        // Height is one third of the screen height reported by CommonUtils, e.g. 1920 px gives 640
        // px, at full width and anchored to the bottom.
        params.height = CommonUtils.getInstance().getScreenHeight(getContext()) / 3;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_and_print://确定并且打印
                // The listener is optional; without it, confirming only closes the dialog.
                if (clickListener != null) {
                    clickListener.positive(radioButtonId);
                }
                dismiss();
                break;
            case R.id.btn_cancel_printing://取消打印
                dismiss();
                break;
        }
    }

    public interface StreetFighterListen {
        void positive(@NonNull int variety);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public StreetFighter setClickListener(StreetFighterListen listener) {
        this.clickListener = listener;
        return this;
    }
}
