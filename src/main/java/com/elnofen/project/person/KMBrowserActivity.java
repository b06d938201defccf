/*
 * Shows a web page in an embedded WebView. onCreate reads the "url" and "name" extras, turns
 * caching off, enables JavaScript, DOM storage and zoom, and then loads the URL. A WebViewClient
 * keeps ordinary links inside the view and passes known app schemes to other apps. A
 * WebChromeClient writes the page title and the load percentage into two text views. The back
 * control closes the activity.
 */
package com.elnofen.project.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.elnofen.project.R;

/**
 * In-app browser for the "url" extra, with an optional "name" extra as its title.
 */
public class KMBrowserActivity extends Activity implements View.OnClickListener
{
	TextView tvstatus;
	TextView tvloading;
	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kmbrowser);
		findViewById(R.id.goback).setOnClickListener(this);

		tvstatus = findViewById(R.id.tvstatus);
		tvloading = findViewById(R.id.tvloading);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("name");
		// A null or empty "name" extra falls back to the default title.
		setTitle(TextUtils.isEmpty(title) ? "网页浏览" :title);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.requestFocusFromTouch();
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Clog.v("WEB:"+url);
				try{
					// Links with these scheme prefixes go through ACTION_VIEW to whichever app
					// handles them. If startActivity throws, for example when no app handles the
					// scheme, the exception is swallowed and returning true stops the WebView from
					// loading the link.
					if(url.startsWith("weixin://")||url.startsWith("alipays://")
					||url.startsWith("vmall://")
					||url.startsWith("mailto://")
					||url.startsWith("tel://")
					||url.startsWith("dianping://")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						KMBrowserActivity.this.startActivity(intent);
						return true;
					}
				}catch (Exception e)
				{
					return true;
				}
				// Every other URL loads into this same WebView, so links never open an external
				// browser.
				view.loadUrl(url);
				return true; //使当前WebView处理跳转
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Clog.v("WEB错误："+request.getUrl()+"->"+error.getDescription());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Clog.v("WEB_FINISH:"+url);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Clog.v("WEB_START:"+url);
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				tvstatus.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Both branches show the percentage; only the final value of 100 also calls
				// ShowStatus.
				if (newProgress < 100) {
					tvloading.setText(newProgress+"%");
				}else if(newProgress == 100){
					tvloading.setText(newProgress+"%");
					ShowStatus();
				}
			}
		});

		webView.loadUrl(url);
	}


	private void ShowStatus() {
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.goback)
			goback();
	}

	/**
	 * Closes the whole activity rather than stepping back through the WebView's page history.
	 */
	private void goback() {
		finish();
	}
}
