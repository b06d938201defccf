/*
 * Keeps at most one waiting dialog, with a message and an optional cancel link, in the static dlg,
 * so any caller can update or close it.
 */
package com.elnofen.project.printer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnofen.project.R;

public class DialogWaiting {
	
	public static Dialog dlg;
	
	/**
	 * Closes any earlier waiting dialog first. bCancel decides whether the back key closes it;
	 * touching outside never does. The cancel link only sends what 1 to cancelHandler and does not
	 * dismiss the dialog.
	 */
	public static void Show(String info, Context context,boolean bCancel, final boolean bShowCancel, final Handler cancelHandler)
	{
		Hide();
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_wating, null);//加载自定义的布局文件
        TextView msg = (TextView) v.findViewById(R.id.dlg_textMsg);
        msg.setText(info);
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(v);
        dlg = b.create();
        dlg.show();
        dlg.setCancelable(bCancel); // 可取消
        dlg.setCanceledOnTouchOutside(false); // 不可点击外面取消
        
        //取消按钮
        _tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
        _tvCancel.setVisibility(bShowCancel?View.VISIBLE:View.GONE);
        _tvCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(cancelHandler!=null)
					cancelHandler.sendEmptyMessage(1);
			}
		});
        
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
        
    }	
	public static TextView _tvCancel;
	/**
	 * Does nothing when no waiting dialog is open.
	 */
	public static void updateMessage(String info)
	{
		if(dlg!=null)
		{
			TextView t = (TextView) dlg.findViewById(R.id.dlg_textMsg);
			t.setText(info);
		}
	}
	
	public static void Hide()
	{
		if(dlg!=null)
		{
			dlg.dismiss();
			dlg = null;
		}
	}

}
