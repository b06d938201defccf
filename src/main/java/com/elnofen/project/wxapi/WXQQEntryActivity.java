package com.elnofen.project.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;

import com.elnofen.project.progressdialog.BatchPrintingEditText;

public class WXQQEntryActivity extends Activity {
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
			Uri imagePath=(Uri)getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
			imagePath.toString();
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			urls = uri.getPath();
		}
		if(Intent.ACTION_VIEW.equals(action)){
			Uri uri = intent.getData();
			//获得真正的文件路径
			String s = String.valueOf(intent);
			String s1 = String.valueOf(uri);
			uri.getPath();
			Uri decoded = Uri.parse(Uri.decode(intent.getDataString()));


			urls = decoded.getPath();
		}



		//存储
		SharedPreferences sharedPreferences = getSharedPreferences("wxqq_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("urls", urls);
		edit.commit();

		//跳转
		Message msg = new Message();
		msg.what = 105;
		priningEditText.handler.sendMessage(msg);



		finish();

	}
}
