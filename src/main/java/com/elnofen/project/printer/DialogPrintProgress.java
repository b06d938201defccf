/*
 * Shows a small print-progress dialog and sends a queue of bitmaps to the printer one page at a
 * time on a background thread. Calls must run in the order preparePrint, addBitmap, startPrint,
 * and Show does exactly that when given a bitmap. The page counters, queue, view references and
 * handler are static, so the worker thread, the click listener and the broadcast receiver all
 * share them. Printer events arrive as broadcasts whose "value" extra is an enum index; the
 * receiver is registered in Show and removed in Hide. setStatus posts through the handler, so
 * status changes run on the thread that created it.
 */
package com.elnofen.project.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintUserInterfaceStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmwidget.KMBarPercentView;
import com.brabevia.kmlib.kmwidget.KMQuantityView;
import com.elnofen.project.R;

import java.util.ArrayList;
import java.util.List;

public class DialogPrintProgress 
{
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static Handler m_handler = new Handler();
	
	public Dialog m_dlg;
	Context m_context;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static TextView tv_title;
	public static TextView tv_status;
	public static TextView tv_curpage;
	public static TextView tv_totalpage;
	public static TextView tv_battery;
	public static TextView tv_reason;
	public static Button btn_resume=null;
	public static Button btn_pause=null;
	public static KMQuantityView etCopy;

	public static TextView tv_needsize;
	public static TextView tv_datasize;
	public static TextView tv_progress;
	public static KMBarPercentView m_progressbar;
	public static ImageView imgView;

	/**
	 * totalpage is the queue size. curpage is the 1-based index of the next page to send.
	 * cursuccesspage is the last page the printer reported as printed, and Resume continues from
	 * the page after it.
	 */
	public static int totalpage;
	public static int curpage;
	public static int cursuccesspage;

	/////////////////////////////////////////////////////////////////////////////////////////////
	//支持多张打印实现:
	public static List<Bitmap> m_queue = new ArrayList<Bitmap>();

	/**
	 * Replaces the queue rather than clearing it, so bitmaps must be added only after this call.
	 */
	public static void preparePrint()
	{
		m_queue = new ArrayList<Bitmap>();
		totalpage=0;
		curpage=0;
		cursuccesspage=0;
	}
	public static void addBitmap(Bitmap bitmap)
	{
		m_queue.add(bitmap);
	}
	public static void startPrint()
	{
		// For example, three queued bitmaps give totalpage 3 and curpage 1, and the worker then
		// sends pages 1, 2 and 3.
		totalpage=m_queue.size();
		curpage=1;
		cursuccesspage=0;
		doPrint();
	}
	/**
	 * idx is 1-based, so page 1 reads list index 0; an index outside the queue throws
	 * IndexOutOfBoundsException.
	 */
	private static Bitmap getBitmap(int idx)
	{
		return m_queue.get(idx-1);
	}
	public static void doPrint()
	{
		// The worker stops at the first failed check or print, reporting PAUSE with a reason and
		// leaving curpage on the page that failed.
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				while (curpage <= totalpage)
				{
					Bitmap _bitmap = getBitmap(curpage);
					if (_bitmap == null) {
						setStatus(PrintUserInterfaceStatus.PAUSE, "打印有故障");
						return;
					}

					if (!KMGlobal.getPrintProc().isPrinterOpen()) {
						setStatus(PrintUserInterfaceStatus.PAUSE, "打印机未联接");
						return;
					}
					PrinterStatus _status = KMGlobal.getPrintProc().m_printer.getPrinterStatus();
					// Other is treated as an unknown cached state, so the printer is asked
					// directly before deciding.
					if (_status == PrinterStatus.Other) {
						_status = KMGlobal.getPrintProc().m_printer.QueryStatusSync();
					}
					if (_status != PrinterStatus.IsOK) {
						setStatus(PrintUserInterfaceStatus.PAUSE, _status.toString());
						return;
					}
					// The job parameters carry the total page count, and PAGE_IDX tells the
					// printer which page this bitmap is.
					Bundle _bundle = KMGlobal.getInstance().getPrintParam(totalpage, 0, 0);
					_bundle.putInt("PAGE_IDX", curpage);
					if(!KMGlobal.getPrintProc().m_printer.printSynchronous(_bitmap,_bundle))
					{
						setStatus(PrintUserInterfaceStatus.PAUSE, "打印有故障");
						return;
					}
					// 累加处理页:
					curpage++;
				}
			}
		}).start();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	View.OnClickListener onClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				//界面点击关闭:
				case R.id.title_mainicon:
				{
					// Closing early moves curpage to the last page and cancels a job in progress
					// before dismissing.
					if (curpage < totalpage)
					{
						curpage = totalpage;
						if (KMGlobal.getPrintProc().m_printer.getPrinterConnStatus() == PrinterConnStatus.Printing) {
							KMGlobal.getPrintProc().m_printer.CanelPrint();
						}
					}
					Hide();
					break;
				}
				//开始打印:
				case R.id.btn_resume:
				{
					// Resume restarts after the last confirmed page; a success for page 2 of 4
					// makes it resend from page 3.
					curpage = cursuccesspage + 1;
					doPrint();
					break;
				}
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void Show(Activity context, Bitmap bitmap)
	{
		m_context = context;

		// Recreated so that setStatus posts run on the thread showing the dialog.
		m_handler = new Handler();
		m_queue = new ArrayList<Bitmap>();
		KMGlobal kmGlobal = KMGlobal.getInstance();

		View viewDlg = LayoutInflater.from(m_context).inflate(R.layout.dialog_print, null);
		
		btn_resume = (Button) viewDlg.findViewById(R.id.btn_resume);
		btn_resume.setOnClickListener(onClicker);
		// btn_pause is not looked up in this layout, so its listener is attached only if the field
		// was already set.
		if (btn_pause != null) {
			btn_pause.setOnClickListener(onClicker);
		}
		viewDlg.findViewById(R.id.title_mainicon).setOnClickListener(onClicker);
		
		tv_title = (TextView) viewDlg.findViewById(R.id.title_mainname);
		tv_status = (TextView) viewDlg.findViewById(R.id.tv_status);
		tv_curpage = (TextView) viewDlg.findViewById(R.id.tv_curpage);
		tv_totalpage = (TextView) viewDlg.findViewById(R.id.tv_totalpage);
		tv_battery = (TextView) viewDlg.findViewById(R.id.tv_battery);
		tv_reason = (TextView) viewDlg.findViewById(R.id.tv_reason);
		etCopy = viewDlg.findViewById(R.id.editCopy);

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setView(viewDlg);

		m_dlg = builder.create();
		// Back cancels, which closes the dialog through Hide, so the receiver goes with it.
		m_dlg.setCancelable(true);
		// A touch outside does not dismiss, so the print job cannot be dropped by accident.
		m_dlg.setCanceledOnTouchOutside(false);
		m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Hide();
			}
		});
		
		// 设置窗体位置与大小:
		Window window = m_dlg.getWindow();
		if (window != null)
		{
			WindowManager.LayoutParams params = window.getAttributes();
			// Pins the window to the top-left corner, offset 20 px on each axis, at 300 by 300 px.
			window.setGravity(Gravity.START|Gravity.TOP);
			params.x = 20;
			params.y = 20;
			params.width = 300;
			params.height = 300;
			params.alpha = 0.99f;
			window.setAttributes(params);
		}
		
		m_dlg.show();

		// Registered after show and removed only in Hide, so each Show must be paired with one
		// Hide.
		registerBroadcastReceiver();
		if (kmGlobal.printerSync != null) {
			tv_status.setText(kmGlobal.printerSync.getPrinterStatus().toString());
		}

		// A null bitmap opens the dialog without starting a job.
		if (bitmap != null) {
			preparePrint();
			addBitmap(bitmap);
			startPrint();
		}
	}

	private void Hide()
	{
		// Clearing m_dlg makes a second Hide do nothing, so unregisterReceiver, which throws for a
		// receiver that is not registered, runs once.
		if (m_dlg != null)
		{
			unregisterBroadcastReceiver();
			m_dlg.dismiss();
			m_dlg = null;
		}
	}

	/**
	 * Written only by setStatus, on the handler's thread.
	 */
	public static PrintUserInterfaceStatus prStatus = PrintUserInterfaceStatus.READY;
	/**
	 * Only Printing and Disconnected change the UI status; every other connection state is
	 * ignored.
	 */
	private void onSetConnStatus(PrinterDevice dev, PrinterConnStatus value) {
		if (value == null)
			return;
		switch (value) {
			case Printing:
				setStatus(PrintUserInterfaceStatus.PRINTING, value.toString());
				break;
			case Disconnected:
				setStatus(PrintUserInterfaceStatus.PAUSE, value.toString());
				break;
			default:
				break;
		}
	}

	/**
	 * IsOK maps to READY and any other printer status maps to PAUSE; in both cases the status text
	 * is shown.
	 */
	private void onSetStatus(PrinterStatus value, Object obj) {
		if (value == null)
			return;
		if (value == PrinterStatus.IsOK) {
			setStatus(PrintUserInterfaceStatus.READY, value.toString());
		} else {
			setStatus(PrintUserInterfaceStatus.PAUSE, value.toString());
		}
		tv_status.setText(value.toString());
	}

	/**
	 * tv_needsize and tv_datasize are not assigned in this file, hence the null checks.
	 */
	private void onSetRespond(PrinterRespond value, Object obj) {
		switch (value) {
			case BATTERY:
				tv_battery.setText(String.valueOf(obj));
				break;
			case TOTALBYTE:
				if (tv_needsize != null) {
					tv_needsize.setText(String.valueOf(obj));
				}
				break;
			case DATASIZE:
				if (tv_datasize != null) {
					tv_datasize.setText(String.valueOf(obj));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * For Success, obj is the page number as text and defaults to 1 if missing. For example, "2"
	 * with totalpage 3 sets cursuccesspage to 2 and shows 3 as the current page; "3" marks the job
	 * COMPLETE. Non-numeric text makes parseInt throw NumberFormatException.
	 */
	private void onSetProgress(PrintProgress value, Object obj) {
		if (value == null)
			return;
		switch (value) {
			case StartCopy:
				if (tv_progress != null) {
					tv_progress.setText("正在打印：第" + String.valueOf(obj) + "页");
				}
				break;
			case Success:
				if (obj == null) obj = 1;
				if (tv_progress != null) {
					tv_progress.setText("成功打印：第" + String.valueOf(obj) + "页");
				}
				cursuccesspage = Integer.parseInt(String.valueOf(obj));
				if (cursuccesspage >= totalpage) {
					setStatus(PrintUserInterfaceStatus.COMPLETE, "打印已结束");
				}
				tv_curpage.setText(String.valueOf(cursuccesspage+1));
				if (m_progressbar != null) {
					m_progressbar.setProgress(cursuccesspage+1);
				}
				break;
			case Failed:
				if (tv_reason != null) {
					tv_reason.setText(obj.toString());
				}
				break;
			default:
				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	private static BroadcastReceiver printerBroadcastReceiver = null;
	/**
	 * The action strings are matched literally, so the sender must use exactly these spellings.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter _filter = new IntentFilter();
		_filter.addAction("com.brabevia.printaction.connection");
		_filter.addAction("com.brabevia.printaction.status");
		_filter.addAction("com.brabevia.printaction.respond");
		_filter.addAction("com.brabevia.printaction.progresss");
		printerBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// value is an enum ordinal and defaults to 0 when absent; an ordinal outside the
				// enum, for example 5 on an enum of four constants, makes the receiver return
				// without acting.
				int idx = intent.getIntExtra("value", 0);
				if ("com.brabevia.printaction.connection".equals(action)) {
					PrinterConnStatus[] all = PrinterConnStatus.values();
					if (!isIndexInRange(all, idx)) return;
					PrinterDevice dev = intent.getParcelableExtra("dev");
					PrinterConnStatus value = all[idx];
					onSetConnStatus(dev, value);
				}
				else if ("com.brabevia.printaction.status".equals(action)) {
					PrinterStatus[] all = PrinterStatus.values();
					if (!isIndexInRange(all, idx)) return;
					PrinterStatus value = all[idx];
					String text = intent.getStringExtra("obj");
					onSetStatus(value, text);
				}
				else if ("com.brabevia.printaction.respond".equals(action)) {
					PrinterRespond[] all = PrinterRespond.values();
					if (!isIndexInRange(all, idx)) return;
					PrinterRespond value = all[idx];
					String text = intent.getStringExtra("obj");
					onSetRespond(value, text);
				}
				else if ("com.brabevia.printaction.progresss".equals(action)) {
					PrintProgress[] all = PrintProgress.values();
					if (!isIndexInRange(all, idx)) return;
					PrintProgress value = all[idx];
					String text = intent.getStringExtra("obj");
					onSetProgress(value, text);
				}
			}
		};
		m_context.registerReceiver(printerBroadcastReceiver, _filter);
	}
	private void unregisterBroadcastReceiver() {
		m_context.unregisterReceiver(printerBroadcastReceiver);
	}
	private static boolean isIndexInRange(Object[] values, int idx) {
		return idx >= 0 && idx < values.length;
	}

	/**
	 * Safe to call from the worker thread because the body is posted to the handler. The switch
	 * has no per-state action, so storing prStatus is its only effect.
	 */
	private static void setStatus(final PrintUserInterfaceStatus state, final String message)
	{
		m_handler.post(new Runnable(){
			@Override
			public void run(){
				prStatus = state;
				switch (prStatus) {
					case READY:
					case PRINTING:
					case COMPLETE:
					case PAUSE:
					default:
						break;
				}
			}
		});
	}


}
