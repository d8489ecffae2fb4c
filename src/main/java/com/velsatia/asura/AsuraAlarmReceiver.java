package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the fired alarm and posts its notification; a tap on it reopens the main activity.
 */
public class AsuraAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AsuraAlarmSystem.handleAlarm(context, intent, AsuraLib.s_xMainActivityClass);
	}
}
