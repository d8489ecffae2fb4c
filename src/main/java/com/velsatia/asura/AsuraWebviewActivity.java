package com.velsatia.asura;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra (Asura.openURL with bExternal false) and tells the
 * engine when it has loaded, when the user left it minimised and when it was closed.
 */
public class AsuraWebviewActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView xWebView = new WebView(this);
		xWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView xView, String xURL)
			{
				AsuraLib.onURLLoaded(xURL);
			}
		});
		setContentView(xWebView);
		xWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		Asura.setWebviewActivityMinimised();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isFinishing())
		{
			AsuraLib.onWebViewClosed();
		}
	}
}
