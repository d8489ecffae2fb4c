/*
 * Forwards the system low-battery broadcast to AsuraLib.onLowBattery through one shared receiver
 * instance, registered on the main activity.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AsuraBatteryLevelReceiver extends BroadcastReceiver
{
	private static AsuraBatteryLevelReceiver	s_xThis;
	private static Activity						s_xRegisteringActivity;
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    static void register()
    {
    	if (s_xThis == null)
    	{
    		s_xThis = new AsuraBatteryLevelReceiver();
    	}
    	
    	// The activity is remembered so that unregister detaches the receiver from the same
    	// activity it was registered with. If there is no main activity, nothing is registered.
    	s_xRegisteringActivity = Asura.getMainActivity();
    	
    	if (s_xRegisteringActivity != null)
    		s_xRegisteringActivity.registerReceiver(s_xThis, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    static void unregister()
    {
    	// The instance is kept after unregistering, so a later register reuses it.
    	if (s_xThis != null)
    	{
    		if (s_xRegisteringActivity != null)
    			s_xRegisteringActivity.unregisterReceiver(s_xThis);
    	}
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    private AsuraBatteryLevelReceiver()
    {	
    }
    
    @Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		// The Intent is only logged; every broadcast delivered here triggers the callback.
		Asura.OutputToDebugger.info("Low Battery Alert Received (" + xIntent.getAction() + ")");
		
		AsuraLib.onLowBattery();
	}
}
