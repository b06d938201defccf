/*
 * Runs one background thread that keeps the saved printer connected. startThread creates and
 * starts it once. Each loop round checks the KMGlobal engine, opens the stored device when the
 * printer is closed and auto-keep is on or a connect was asked for, and then sleeps for the online
 * or offline delay. The static controls set volatile flags and interrupt the thread. A thread that
 * has finished is never started again: a later startThread call only clears the pause.
 */
package com.elnofen.project.printer;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;

public class ThreadAutoMonitorPrinter extends Thread {
	private final static String TAG = "******";

	private static ThreadAutoMonitorPrinter thread = null;

	/**
	 * Any state other than NEW, including a finished thread, leads to resumeMonitor instead of
	 * start, because a Thread can be started only once.
	 */
	public static void startThread() {
		String step = "首次";
		if (thread == null) {
			thread = new ThreadAutoMonitorPrinter();
		} else {
			step = "重新";
		}

		State state = thread.getState();
		if (state == State.NEW) {
			Clog.V(TAG, step + "启动");
			try {
				thread.start();
			} catch (IllegalThreadStateException e) {
				Clog.V(TAG, "意外:" + e.getMessage());
			}
		} else {
			Clog.V(TAG, "重入" + state.toString());
			resumeMonitor();
		}
	}

	/**
	 * The loop checks bTerminated only between rounds; the interrupt targets the sleep in
	 * progress.
	 */
	public static void stopMonitor() {
		if (thread != null) {
			thread.bTerminated = true;

			thread.interrupt();
		}
	}

	public static void pauseMonitor() {
		if (thread != null) {
			Clog.V(TAG, "暂停联接检查");
			thread.bOnPause = true;
			thread.bOnAskConnect = false;
			thread.interrupt();
		}
	}

	public static void resumeMonitor() {
		if (thread != null) {
			thread.bOnPause = false;
		}
	}

	/**
	 * The interrupt is sent only while the thread is flagged as sleeping, so an openPrinter call
	 * that is running is not interrupted.
	 */
	public static void askConnect() {
		if (thread != null) {
			Clog.V(TAG, "激活联接");
			thread.bOnAskConnect = true;
			thread.bOnPause = false;

			if (thread.bOnSleep) {
				thread.interrupt();
			}
		}
	}

	/**
	 * Volatile because the static controls write these flags from other threads while run reads
	 * them.
	 */
	private volatile boolean bTerminated = false;
	private volatile boolean bOnPause = false;
	private volatile boolean bOnAskConnect = false;

	private volatile boolean bOnSleep = false;

	@Override
	public void run() {
		bTerminated = false;
		bOnPause = false;
		Clog.V(TAG, "开始监视线程");

		boolean lastOpenStatus = false;

		int loops = 0;
		while (!bTerminated) {
			try {
				// While monitoring is off or paused, the thread waits in long sleeps until
				// askConnect or an interrupt.
				if ((!KMGlobal.kmautomonitorPrinter || bOnPause) && !bOnAskConnect) {
					bOnSleep = true;
					KMTask.Sleep(100000);
					bOnSleep = false;
					continue;
				}

				KMPrintSync pProc = KMGlobal.getPrintProc();
				boolean opened = pProc.isPrinterOpen();
				if (!opened && (KMGlobal.kmkeepAuto || bOnAskConnect)) {
					PrinterDevice device = KMGlobal.getInstance().getDevice();

					String debugStr = device == null ? "空设备" : device.toString();

					loops++;
					Clog.V(TAG, "【" + loops + "】" + debugStr + "(" + opened + ")" + "。  去联接...");

					// A device with AddressType.None gets no attempt and keeps the previous
					// round's result. The ask flag is cleared after one round either way, so an
					// asked-for connect is tried at most once.
					if ((null != device) && (device.getAddressType() != AddressType.None)) {
						pProc.setPrinter(device);
						PrintResult iret = pProc.openPrinter();
						Clog.V(TAG, "联接结果:" + iret.toString());
						opened = iret == PrintResult.IsOK;
					} else {
						// no usable device: keep the status of the previous round
						opened = lastOpenStatus;
					}

					bOnAskConnect = false;
					lastOpenStatus = opened;
				} else {
					lastOpenStatus = opened;
					loops++;
					Clog.V(TAG, "【" + loops + "】检查:" + opened + ",保持原有状态");
				}

				bOnSleep = true;
				KMTask.Sleep(opened ? KMGlobal.keepMonitorDelayOnline : KMGlobal.keepMonitorDelayOffline);
				bOnSleep = false;
			} catch (Exception ex) {
				Clog.V(TAG, "EE=" + ex.getMessage());
				// A failed round waits like one that found the printer offline.
				bOnSleep = true;
				KMTask.Sleep(KMGlobal.keepMonitorDelayOffline);
				bOnSleep = false;
			}
		}

		Clog.V(TAG, "关闭");
	}

}
