package com.velsatia.asura.cordova;

import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a Cordova app: an activity that loads the start page named in config.xml.
 * exec calls the plugin the way cordova.exec does, through the PluginManager.
 */
public class CordovaHost extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(com.velsatia.app2000ad.R.style.cordova_host);
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	/** The action's last result, or null when the plugin refuses the action. */
	public PluginResult exec(String xAction, String xJsonArgs) throws Exception
	{
		final PluginResult[] axResult = new PluginResult[1];
		CallbackContext xCallback = new CallbackContext(xAction, appView)
		{
			@Override
			public void sendPluginResult(PluginResult xResult)
			{
				axResult[0] = xResult;
			}
		};
		boolean bKnown = plugin().execute(xAction, new JSONArray(xJsonArgs), xCallback);
		return bKnown ? axResult[0] : null;
	}

	public CordovaPlugin plugin()
	{
		return appView.getPluginManager().getPlugin("Asura");
	}

	public String lastLoadedUrl()
	{
		return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
	}
}
