/*
 * Turns a shared file, shared text or opened file into a local path and records it in the static
 * field and under "urls" in private preferences. It then posts MSG_SHOW_QQ_WX to a
 * BatchPrintingEditText's handler and closes.
 */
package com.elnofen.project.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.progressdialog.BatchPrintingEditText;

public class WXQQEntryActivity extends Activity {
	/**
	 * Static, so the path outlives this activity; it keeps its last value when the action is
	 * neither send nor view.
	 */
	public static String urls = null;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BatchPrintingEditText priningEditText = new BatchPrintingEditText(this);
		//获取微信给我们的数据
		Intent intent = getIntent();
		String action = intent.getAction();
		//打开文件的intent
		if(Intent.ACTION_SEND.equals(action)){
			// Text arrives without a stream, so it is saved to a cache file and handled like a
			// file.
			if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
				// Shared text comes without a file: it is kept in one, which the batch box reads
				File text = new File(getCacheDir(), "shared_text.txt");
				try (FileOutputStream out = new FileOutputStream(text)) {
					out.write(String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT)).getBytes("UTF-8"));
				} catch (IOException e) {
					// the box stays as it was
				}
				// getIntent() returns this same intent, so the stream lookups below find the new
				// file Uri.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text));
			}
			Uri imagePath=getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
			imagePath.toString();
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			urls = uri.getPath();
		}
		if(Intent.ACTION_VIEW.equals(action)){
			Uri uri = intent.getData();
			//获得真正的文件路径
			uri.getPath();
			Uri decoded = Uri.parse(Uri.decode(intent.getDataString()));


			urls = decoded.getPath();
		}



		//存储
		SharedPreferences sharedPreferences = getSharedPreferences("wxqq_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("urls", urls);
		// commit writes synchronously, so the path is stored before the message is sent.
		edit.commit();

		//跳转
		Message msg = new Message();
		msg.what = IBJGlobal.MSG_SHOW_QQ_WX;
		priningEditText.handler.sendMessage(msg);



		// No layout is ever set; the activity only relays the path.
		finish();

	}
}
