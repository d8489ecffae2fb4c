package com.velsatia.asura;

import android.content.Intent;
import android.net.Uri;

/**
 * Hands intents that are not the alarm system's to the engine: a link that opened the app arrives
 * as the intent's data URI.
 */
class AsuraIntentHandler
{
	static void handleIntent(Intent xIntent)
	{
		Uri xData = (xIntent != null) ? xIntent.getData() : null;
		if (xData != null)
		{
			Asura.OutputToDebugger.info("AsuraIntentHandler: opened with " + xData);
			AsuraLib.onURLLoaded(xData.toString());
		}
	}
}
