package com.brabevia.kmlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.view.KMWindow;

/**
 * Blocking prompt: each call shows one dialog and returns only after a button is pressed. It
 * returns -1 for OK, -2 for Cancel or the back key, -3 for Retry, and 0 when there is no context.
 * All state is static; a prompt opened from inside another's nested loop leaves the outer one open.
 */
public class DialogPrompt {


    private static Dialog dlg;
    private static int returnValue ;
    public static int Prompt(String inMsg){
        return YesNoRetry(inMsg,"继续",null,null);
    }
    public static int Prompt(Context inContext,String inMsg){
        return YesNoRetry(inContext,inMsg,"继续",null,null);
    }
    public static int YesNo(String inMsg){
        return YesNoRetry(inMsg,"确认","取消",null);
    }

    public static int YesNoRetry(String inMsg, String inTextOK, String inTextCancel, String inTextRetry){
        return YesNoRetry(KMWindow.getActiveActivity(),inMsg,inTextOK,inTextCancel,inTextRetry);
    }


    /**
     * A null or empty button text hides that button.
     */
    public static int YesNoRetry(Context context,String inMsg, String inTextOK, String inTextCancel,String inTextRetry){
        // Reset first, so the early return below reports 0.
        returnValue = 0;
        // An earlier prompt still waits in its nested loop: it stays open and is restored below.
        Dialog outer = dlg;
        if (context == null) {
            Clog.v("获取ActiviteActivity为空");
            return returnValue;
        }
        LayoutInflater inflate = LayoutInflater.from(context);
        View view = inflate.inflate(R.layout.dialog_prompt, null);

        ((TextView)view.findViewById(R.id.dlg_textMsg)).setText(inMsg);
        tv_ok =  (TextView) view.findViewById(R.id.tv_ok);
        tv_retry =  (TextView) view.findViewById(R.id.tv_retry);
        tv_cancel =  (TextView) view.findViewById(R.id.tv_cancel);
        // Dialog and Looper.loop() need a Looper on this thread, so a thread without one gets one here.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        dlg = new Dialog(context, R.style.RoundCornerDialog);
        dlg.setContentView(view);
        if (!TextUtils.isEmpty(inTextOK)) {			//左按键(确定按键）
            tv_ok.setText(inTextOK);
            tv_ok.setOnClickListener(onClick);
            tv_ok.setOnTouchListener(onTouch);
        } else {
            tv_ok.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(inTextRetry)) {		//中间按键(重试按键)
            tv_retry.setText(inTextRetry);
            tv_retry.setOnClickListener(onClick);
            tv_retry.setOnTouchListener(onTouch);
        } else {
            tv_retry.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(inTextCancel)) {			//右按键(取消按键)
            tv_cancel.setText(inTextCancel);
            tv_cancel.setOnClickListener(onClick);
            tv_cancel.setOnTouchListener(onTouch);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }
        dlg.setCancelable(true);	//true 可以退出，false 不能退出
        dlg.setCanceledOnTouchOutside(false);//触摸不能退出
        // The back key ends the nested loop as Cancel does.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnValue = -2;
                throw new EQuitLoop();
            }
        });

        // The nested loop keeps dispatching events while this call waits. A click or the back key
        // throws EQuitLoop, which unwinds out of loop() to here.
        try {
            dlg.show();
            Looper.loop();
        } catch (EQuitLoop q) {
        }
        // Dismiss after the loop exits so the dialog does not outlive the result.
        Hide();
        dlg = outer;
        return returnValue;
    }
    /**
     * Stores the result before throwing, since the throw is the only way out of the nested loop.
     */
    static View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tv_ok) {
                returnValue = -1;
                throw new EQuitLoop();
            }
            if(id == R.id.tv_cancel) {
                returnValue = -2;
                throw new EQuitLoop();
            }
            if(id == R.id.tv_retry) {
                returnValue = -3;
                throw new EQuitLoop();
            }
        }
    };

    /**
     * Fills a button while it is pressed and restores its frame style on release. Returning false
     * leaves the event unconsumed, so the click listener still fires.
     */
    static View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int act = motionEvent.getAction();
            int headerColor = ContextCompat.getColor(view.getContext(), R.color.colorHeader);
            int id = view.getId();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    if (id == R.id.tv_ok) {
                        tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_fill_colorheader);
                        tv_ok.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_cancel) {
                        tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_fill_colorheader);
                        tv_cancel.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_retry) {
                        tv_retry.setBackgroundResource(R.drawable.rect_fill_colorheader);
                        tv_retry.setTextColor(Color.WHITE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (id == R.id.tv_ok) {
                        tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_frame_colorheader);
                        tv_ok.setTextColor(headerColor);
                    } else if (id == R.id.tv_cancel) {
                        tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_frame_colorheader);
                        tv_cancel.setTextColor(headerColor);
                    } else if (id == R.id.tv_retry) {
                        tv_retry.setBackgroundResource(R.drawable.rect_frame_colorheader);
                        tv_retry.setTextColor(headerColor);
                    }
                    break;
            }

            return false;
        }
    };

    private static void Hide(){
        if (dlg != null) {	//有显示隐藏

            dlg.dismiss();
            dlg = null;
        }
    }
    static  TextView tv_ok;
    static  TextView tv_retry;
    static  TextView tv_cancel;

}
