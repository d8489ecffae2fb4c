/*
 * Listens for network connectivity and Wi-Fi state broadcasts on a given activity and reports the
 * current connection type to native code. register builds one shared receiver if needed and
 * attaches it with two filters. unregister detaches it and drops the instance, so the next
 * register makes a fresh one.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class AsuraConnectivityReceiver extends BroadcastReceiver
{
	private static AsuraConnectivityReceiver	s_xThis;
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    static void register(Activity xRegisteringActivity)
    {
    	if (s_xThis == null)
    	{
    		s_xThis = new AsuraConnectivityReceiver();
    	}
    	
    	if (xRegisteringActivity != null)
    	{
    		// The same receiver is registered twice, once per action; a single unregisterReceiver
    		// call removes both registrations.
    		xRegisteringActivity.registerReceiver(s_xThis, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    		xRegisteringActivity.registerReceiver(s_xThis, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
    	}
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    static void unregister(Activity xRegisteringActivity)
    {
    	if (s_xThis != null)
    	{
    		if (xRegisteringActivity != null)
    		{
    			xRegisteringActivity.unregisterReceiver(s_xThis);
    			// The instance is cleared only when an activity is given, so a null argument
    			// leaves the receiver registered and the instance kept.
    			s_xThis = null;
    		}
    	}
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    private AsuraConnectivityReceiver()
    {	
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    @Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		// The Intent is ignored and the type is read fresh from Asura.getNetworkConnectionType, so
		// both broadcast kinds lead to the same callback.
		onConnectivityChanged(Asura.getNetworkConnectionType());
	}

    /* ------------------------------------------------------------------- */
    /* ------------------------------------------------------------------- */
	private static native void onConnectivityChanged(int iConnectionType);
}
