/*
 * A dialog that asks the user to accept or decline, reporting the choice to a registered listener
 * as the string "1" or "2". Two text links each start KMBrowserActivity with a URL from IBJGlobal
 * and a title. show() widens the window to full width, centers it vertically and stops touches
 * outside from cancelling it.
 */
package com.elnofen.project.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elnofen.project.R;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.person.KMBrowserActivity;

/**
 * First-run dialog with accept and decline buttons plus links that open the privacy policy and
 * user agreement in KMBrowserActivity.
 */
public class FirstDialog extends Dialog implements View.OnClickListener {

    private Context contexts;
    /**
     * Null until setClickListener is called; with it null, the buttons still work but nothing is
     * reported.
     */
    private FirstDialogListen clickListener;

    public interface FirstDialogListen {
        void positive(@NonNull String flag);
    }

    public FirstDialog(Context context) {
        super(context);
        this.contexts = context;
    }

    public FirstDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.contexts = context;
    }

    private Button tv_first_no, tv_first_yes;
    private TextView tv_first_agreement,tv_first_policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_dialog);
        // With no window, it returns before any button is found or wired, so no choice can be
        // made.
        if (getWindow() == null)
            return;
        tv_first_no = (Button) findViewById(R.id.tv_first_no);
        tv_first_yes = (Button) findViewById(R.id.tv_first_yes);
        tv_first_agreement = (TextView) findViewById(R.id.tv_first_agreement);
        tv_first_agreement.setOnClickListener(this);
        tv_first_policy = (TextView) findViewById(R.id.tv_first_policy);
        tv_first_policy.setOnClickListener(this);
        tv_first_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting sends "1" and then always dismisses, with or without a listener.
                if (clickListener != null) {
                    clickListener.positive("1");
                }
                dismiss();
            }
        });
        tv_first_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining sends "2" but leaves the dialog open, so closing it is up to the
                // listener.
                if (clickListener != null) {
                    clickListener.positive("2");
                }
            }
        });

    }

    @Override
    public void show() {
        super.show();
        // The window attributes are changed after super.show(), once the window has been set up
        // for display.
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER_VERTICAL);
        // The back key can still cancel the dialog; only touches outside it are ignored.
        setCanceledOnTouchOutside(false);//禁止点击外部取消
    }

    public FirstDialog setClickListener(FirstDialogListen clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Uses the context stored by the constructor to start the page.
            case R.id.tv_first_agreement://隐私政策
                // tv_first_agreement opens the privacy policy URL; the extras go under the keys
                // "url" and "name".
                Intent intent = new Intent(contexts, KMBrowserActivity.class);
                intent.putExtra("url", IBJGlobal.UrlPrivacyPolicy);
                intent.putExtra("name", "隐私保护政策");
                contexts.startActivity(intent);
                break;
            case R.id.tv_first_policy://用户协议
                // tv_first_policy opens the user agreement URL with the same two extras.
                Intent intent1 = new Intent(contexts, KMBrowserActivity.class);
                intent1.putExtra("url", IBJGlobal.UrlUserProcol);
                intent1.putExtra("name", "用户协议");
                contexts.startActivity(intent1);
                break;
        }
    }
}
