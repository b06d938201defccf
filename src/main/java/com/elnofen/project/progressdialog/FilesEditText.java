/*
 * A full-screen dialog where the user types text, sets a label size number and picks an
 * orientation and one of four layouts, and it shows a live bitmap preview of the result. Every
 * input change (the text, the size field, the +/- buttons, the layout radio group and the
 * orientation toggle) ends in showSwitchLable, which rebuilds the preview from the current field
 * values, isversion and TypesettingNumber. The print button normalizes the size field and then
 * hands all four values to the listener registered through setClickListener. The views exist only
 * after onCreate has run, so the preview and print paths depend on the dialog having been shown.
 */
package com.elnofen.project.progressdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.elnofen.project.R;
import com.elnofen.project.utils.PublicMethod;

public class FilesEditText extends Dialog implements View.OnClickListener {

    /**
     * Static, so every instance and outside code share one value; onCreate resets it to 1, and the
     * radio group sets it to 1 to 4.
     */
    public static int TypesettingNumber=1;//排版方式 横向默认为1,
    /**
     * Set through setClickListener; while it is null, the print button does nothing.
     */
    private FilesEditTextListen clickListener;

    public interface FilesEditTextListen {
        void positive(@NonNull String getString, int GetLableWH, boolean isversion, int TypesettingNumber);
    }


    private Context contexts;



    public FilesEditText(Context context) {
        super(context);
        this.contexts = context;
        // The cast needs the context to be an Activity, or it throws ClassCastException; the
        // themed constructor does not set an owner activity.
        setOwnerActivity((Activity) context);
    }

    public FilesEditText(Context context, int themeResId) {
        super(context, themeResId);
        this.contexts = context;
    }

    /**
     * et_getLable_WH holds the label size as decimal text; getEditTextThing holds the text to
     * print.
     */
    private EditText getEditTextThing, et_getLable_WH;//弹框中的实时预览内容
    private Button btn_superlongtext_print;
    private ImageView btn_superlongtext_cancel_printing;
    private ImageView tv_show_switch, iv_show_version, iv_show_horizontal;
    /**
     * false selects the horizontal preview view and true the vertical one; it is flipped only by
     * tv_show_switch.
     */
    public boolean isversion = false;//是否为竖向，默认为横向
    private ImageView iv_switch_jian, iv_switch_jia;//标签宽高+ -

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_files_edit_text);
        // With no window, it returns before any view is looked up or listener attached, so the
        // dialog stays inert.
        if (getWindow() == null)
            return;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Resets the shared static so a reopened dialog starts from layout 1, whatever an earlier
        // instance left behind.
        TypesettingNumber=1;
        tv_show_switch = (ImageView) findViewById(R.id.tv_show_switch);
        tv_show_switch.setOnClickListener(this);
        iv_show_version = (ImageView) findViewById(R.id.iv_show_version);
        iv_show_horizontal = (ImageView) findViewById(R.id.iv_show_horizontal);
        iv_switch_jian = (ImageView) findViewById(R.id.iv_switch_jian);
        iv_switch_jia = (ImageView) findViewById(R.id.iv_switch_jia);
        et_getLable_WH = (EditText) findViewById(R.id.et_getLable_WH);
        getEditTextThing = (EditText) findViewById(R.id.et_get_superlongtext);
        Typeface typeface = Typeface.createFromAsset(contexts.getAssets(), "fonts/DroidSansFallbackFull.ttf");
        // The bundled asset font is used only on the text entry field.
        getEditTextThing.setTypeface(typeface);
        et_getLable_WH.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取当前界面可视部分
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                int heightDifference = screenHeight - r.bottom;
            }
        });
        et_getLable_WH.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including the setText calls from the +/- buttons and
                // setGetEditTextWh, so the preview always follows the field.
                showSwitchLable();
            }
        });
        //添加 标签高度 -
        iv_switch_jian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never goes below 0. A value of 1 becomes 0, and anything below 1 (or a blank
                // field) is written back as "0".
                String text = et_getLable_WH.getText().toString();
                int number = text.isEmpty() ? 0 : Integer.parseInt(text);
                if (number >= 1) {
                    number--;
                    et_getLable_WH.setText(String.valueOf(number));
                } else {
                    et_getLable_WH.setText("0");
                }
            }
        });
        //添加 标签高度 +
        iv_switch_jia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et_getLable_WH.getText().toString();
                // A blank field counts as 0, so the first tap gives "1".
                int number = text.isEmpty() ? 0 : Integer.parseInt(text);
                number++;
                et_getLable_WH.setText(String.valueOf(number));
            }
        });
        getEditTextThing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showSwitchLable();
            }
        });
        //单选 排版方式
        RadioGroup setting_radioGroup_Typesetting = (RadioGroup) findViewById(R.id.setting_radioGroup_Typesetting);
        setting_radioGroup_Typesetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The radio order does not match the stored numbers: the second button stores 3
                // and the third stores 2.
                switch (checkedId) {
                    case R.id.rb_typesetting_one:
                        group.check(R.id.rb_typesetting_one);
                        TypesettingNumber=1;
                        showSwitchLable();
                        break;
                    case R.id.rb_typesetting_two:
                        group.check(R.id.rb_typesetting_two);
                        TypesettingNumber=3;
                        showSwitchLable();
                        break;
                    case R.id.rb_typesetting_three:
                        group.check(R.id.rb_typesetting_three);
                        TypesettingNumber=2;
                        showSwitchLable();
                        break;
                    case R.id.rb_typesetting_four:
                        group.check(R.id.rb_typesetting_four);
                        TypesettingNumber=4;
                        showSwitchLable();
                        break;
                }
            }
        });
        btn_superlongtext_print = (Button) findViewById(R.id.btn_superlongtext_print);
        btn_superlongtext_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打印超长文字
                if (clickListener != null) {
                    // Empty text sends nothing; the size field is normalized first, so the parse
                    // below sees a positive number.
                    if (!getEditTextThing.getText().toString().isEmpty()) {
                        // Its setText runs the size watcher, so the preview is redrawn before
                        // positive is called.
                        setGetEditTextWh();
                        clickListener.positive(getEditTextThing.getText().toString(), Integer.parseInt(et_getLable_WH.getText().toString()), isversion, TypesettingNumber);
                    }
                }
            }
        });
        btn_superlongtext_cancel_printing = (ImageView) findViewById(R.id.btn_superlongtext_cancel_printing);
        btn_superlongtext_cancel_printing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the listener is not told.
                dismiss();
            }
        });

    }

    @Override
    public void show() {
        super.show();
    }

    //设置标签高度默认值
    private void setGetEditTextWh() {
        // A blank field or a value of 0 or below becomes "20". For example, "0" is replaced and
        // positive receives 20, while "5" is left as it is.
        if (et_getLable_WH.getText().toString().trim().length() == 0) {
            et_getLable_WH.setText("20");
        } else if (Integer.parseInt(et_getLable_WH.getText().toString()) <= 0) {
            et_getLable_WH.setText("20");
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public FilesEditText setClickListener(FilesEditTextListen clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_switch://切換標簽竖向 橫向打印
                // Each tap swaps the icon and redraws the preview in the other orientation.
                if (!isversion) {
                    tv_show_switch.setImageResource(R.drawable.iv_switch_shu);
                    isversion = true;
                    showSwitchLable();
                } else {
                    tv_show_switch.setImageResource(R.drawable.iv_switch_heng);
                    isversion = false;
                    showSwitchLable();
                }
                break;
        }
    }

    //竖向 横向打印 实时效果
    private void showSwitchLable() {
        // Exactly one of the two preview views is visible, and only that one gets the new bitmap.
        if (isversion) {
            iv_show_version.setVisibility(View.VISIBLE);
            iv_show_horizontal.setVisibility(View.GONE);
            // A blank size field previews with 1 and is not rewritten, unlike the default of 20
            // that the print path writes back.
            int number=1;
            if (et_getLable_WH.getText().toString() != null && !et_getLable_WH.getText().toString().trim().equals("")) {
                number = Integer.parseInt(et_getLable_WH.getText().toString());
            }
            // Passes 70f, the text, the size, the orientation and the layout number to
            // PublicMethod.fromTextFile and shows the bitmap it returns.
            Bitmap getbitmap = PublicMethod.fromTextFile(70f, getEditTextThing.getText().toString(), number, isversion, TypesettingNumber);
            iv_show_version.setImageBitmap(getbitmap);
        } else {
            iv_show_version.setVisibility(View.GONE);
            iv_show_horizontal.setVisibility(View.VISIBLE);
            int number=1;
            if (et_getLable_WH.getText().toString() != null && !et_getLable_WH.getText().toString().trim().equals("")) {
                number = Integer.parseInt(et_getLable_WH.getText().toString());
            }
            Bitmap getbitmap = PublicMethod.fromTextFile(70f, getEditTextThing.getText().toString(), number, isversion, TypesettingNumber);
            iv_show_horizontal.setImageBitmap(getbitmap);
        }
    }
}
