/*
 * Shows a modal prompt and blocks the caller until a button or the back key is pressed, by running
 * a nested Looper.loop on the caller's thread. Each button and cancel listener stores the choice
 * and throws EQuitLoop, which unwinds out of loop() into the catch; the dialog is then dismissed
 * and the choice returned. The dialog and the result are static, so only one prompt can be open at
 * a time.
 */
package com.elnofen.project.printer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnofen.project.R;

public class DialogPrompt 
{
	/////////////////////////////////////////////////////////////////////////////////////////////
	private static Dialog dlg;
	private static int returnValue;
	
	/**
	 * Uses default confirm and cancel labels.
	 */
	public static int Show(Context context, String prompt)
	{
		return Show(context, prompt, "确认", "取消");
	}
	/**
	 * Returns the DialogInterface button constant that was clicked, BUTTON_NEGATIVE when the back
	 * key cancels the prompt. It is 0 before any click.
	 */
	public static int Show(Context context, String prompt, String left, String right)
	{
		// Resets the result and dismisses any earlier prompt before building the new one.
		returnValue = 0;
		Hide();
		
		View viewDlg = LayoutInflater.from(context).inflate(R.layout.dialog_wating, null);
		
		TextView tv = (TextView)viewDlg.findViewById(R.id.dlg_textMsg);
		tv.setText(prompt);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(viewDlg);
		// An empty label leaves that button out.
		if (!TextUtils.isEmpty(left))
			builder.setPositiveButton(left, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnValue = which;
						throw new EQuitLoop();
					}
				});
		if (!TextUtils.isEmpty(right))
			builder.setNegativeButton(right, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnValue = which;
						throw new EQuitLoop();
					}
				});
		
		// A thread without a looper gets one so that loop can run; a thread that already has a
		// looper reuses it.
		if (Looper.myLooper() == null)
			Looper.prepare();
		
		try{
			dlg = builder.create();
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(false);
			// The back key ends the loop as the cancel button does.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						returnValue = DialogInterface.BUTTON_NEGATIVE;
						throw new EQuitLoop();
					}
				});
			dlg.show();
			
			// Returns only when a listener throws EQuitLoop.
			Looper.loop();
		}catch(EQuitLoop eql){
		}
		
		Hide();
		
		return returnValue;
	}
	private static void Hide()
	{
		if (dlg != null)
		{
			dlg.dismiss();
			dlg=null;
		}
	}
}
