/*
 * Removes stored alarm data when a broadcast arrives or when ClearAlarmData is called directly: it
 * reads the stored count, removes it, then removes each numbered message.
 */
package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsuraAlarmDismissedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ClearAlarmData();
	}

	/**
	 * A count of 3 removes AlarmMessage2, 1 and 0. A missing count defaults to 0 and removes no
	 * messages.
	 */
	public static void ClearAlarmData()
	{
		final int iAlarmCount = AsuraSharedPreferences.getIntValue("AlarmCount", 0);
		Asura.OutputToDebugger.info("  AsuraAlarmDismissedReceiver with count " + iAlarmCount);

		AsuraSharedPreferences.remove("AlarmCount");

		for (int iAlarmCounter = iAlarmCount - 1; iAlarmCounter >= 0; --iAlarmCounter)
		{
			AsuraSharedPreferences.remove("AlarmMessage" + iAlarmCounter);
		}
	}
}
