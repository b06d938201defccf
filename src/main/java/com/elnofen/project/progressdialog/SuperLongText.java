/*
 * A vertically centred dialog with a text field for entering a long text to print. onCreate loads
 * the layout, gives the field a font loaded from the app assets, and wires the two buttons. Print
 * hands the field's text to the listener registered with setClickListener, and cancel dismisses
 * the dialog. Both constructors keep the Context because its asset manager is needed to load the
 * font.
 */
package com.elnofen.project.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elnofen.project.R;
import com.elnofen.project.utils.CommonUtils;

public class SuperLongText extends Dialog {

    private SuperLongTextListen clickListener;
    private Button btn_superlongtext_print;
    private Button btn_superlongtext_cancel_printing;
    /**
     * Stored by the constructors and used only to reach the assets for the font.
     */
    private Context context;
    private EditText getEditTextThing;


    public SuperLongText(Context context) {
        super(context);
        this.context = context;
    }


    public SuperLongText(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_long_text);
        if (getWindow() == null) {
            return;
        }

        getEditTextThing = (EditText) findViewById(R.id.et_get_superlongtext);
        String fontName = "fonts/DroidSansFallbackFull.ttf";
        // The font file must be present at this path inside the app's assets folder.
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), fontName);
        getEditTextThing.setTypeface(fontFace);


        btn_superlongtext_print = (Button) findViewById(R.id.btn_superlongtext_print);
        btn_superlongtext_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored. Print does not dismiss the dialog, so it stays open
                // after the listener runs; only cancel or a touch outside closes it.
                if (clickListener != null && !getEditTextThing.getText().toString().isEmpty()) {
                    clickListener.positive(getEditTextThing.getText().toString());
                }
            }
        });

        btn_superlongtext_cancel_printing = (Button) findViewById(R.id.btn_superlongtext_cancel_printing);
        btn_superlongtext_cancel_printing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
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
        // Half the screen height, e.g. 1920 px gives 960 px, at full width and centred vertically.
        params.height = CommonUtils.getInstance().getScreenHeight(getContext()) / 2;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER_VERTICAL);
        setCanceledOnTouchOutside(true);
    }


    public interface SuperLongTextListen {
        void positive(@NonNull String text);
    }


    public SuperLongText setClickListener(SuperLongTextListen listener) {
        this.clickListener = listener;
        return this;
    }

}
