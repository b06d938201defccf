package com.elnofen.project.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DialogSelect
{
	private static int retSel;
	
	public DialogSelect()
	{
		super();
	}
	
	/**
	 * The choice arrives as a message with what = 1. arg1 is vals[which] when vals covers that
	 * index, otherwise the raw index.
	 */
	public static void Show(Context context, String title,String []items, int []vals,final Handler selectHandler)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		
		b.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog , int which) {
				if(selectHandler != null) 
            	{
            		Message msg = new Message();
            		msg.what = 1;
            		if(vals != null && which < vals.length)
            			msg.arg1 = vals[which];
            		else
            			msg.arg1 = which;
            		selectHandler.sendMessage(msg);
            	}            	
                dialog.dismiss();
            }
        });
		
		b.show();
	}
	
	/**
	 * Blocks the caller by running a nested Looper loop until an item is clicked. It returns
	 * vals[which], -1 when vals is too short, or the index when vals is null; -1 when the back key
	 * cancels it.
	 */
	public static int ShowSync(Context context, String title,String []items,final int []vals)
	{
		if(Looper.myLooper()==null)
			Looper.prepare();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		
		b.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog , int which) {
				if(vals != null) {
					if(which < vals.length) {
						retSel = vals[which];
					}
					else {
						retSel = -1;
					}
				}
				else
					retSel = which;
					
                dialog.dismiss();
                // The unchecked exception propagates out of Looper.loop() and ends the nested
                // loop.
                throw new EQuitLoop();
            }
        });
		// The back key ends the loop as a choice does, with -1.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				retSel = -1;
				throw new EQuitLoop();
			}
		});
		
		b.show();
		try {
			Looper.loop();
		} catch (EQuitLoop e) {
		}
		return retSel;
	}

}
