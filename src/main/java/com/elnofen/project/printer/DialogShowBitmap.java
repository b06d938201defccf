package com.elnofen.project.printer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elnofen.project.R;

public class DialogShowBitmap {
	private static Dialog dlg;
	private static int retVal;

	/**
	 * Blocks in a nested Looper loop until OK is pressed, then returns the button's which value, or
	 * 0 when the back key cancels the dialog.
	 * Any earlier bitmap dialog is closed first.
	 */
	public static int Show(Context context, Bitmap bitmap)
	{
		retVal = 0;
		Hide();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_bitmap, null);
		ImageView ivBitmap = (ImageView)view.findViewById(R.id.dlg_imgview);
		ivBitmap.setImageBitmap(bitmap);
		// 构建选择对话框
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setView(view);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
        	  retVal = which;
        	  // Leaves the nested Looper.loop() below. The dialog is then dismissed by Hide.
        	  throw new EQuitLoop();
          }
        });
        
        // 当前线程可能没有Looper，需要先Looper.prepare
        if(Looper.myLooper() == null)
			Looper.prepare();
        
		dlg = b.create();
        dlg.setCancelable(true); // 可取消        
        dlg.setCanceledOnTouchOutside(false); // 不可点击外面取消
        // The back key ends the loop as OK does; Show then returns 0.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
        	  throw new EQuitLoop();
          }
        });

        try
        {
        	dlg.show();
        	Looper.loop();
        }
        catch(EQuitLoop e)
        {
        }

		Hide();
		return retVal;
	}

	private static void Hide()
	{
		if(dlg!=null)
		{
			dlg.dismiss();
			dlg = null;
		}
	}

}
