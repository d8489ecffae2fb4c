/*
 * Looks up Android resource IDs by type and name in the app's own package and resolves string
 * resources to text. Lookups that throw are logged, and a fallback value is returned instead.
 */
package com.velsatia.asura;

import android.content.res.Resources;

public class AsuraConfig
{			
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static final String RTYPE_STRING		= "string";
	public static final String RTYPE_LAYOUT		= "layout";	
	public static final String RTYPE_ID			= "id";
	public static final String RTYPE_DRAWABLE	= "drawable";
	public static final String RTYPE_STYLE		= "style"; 
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static int getResource(String xResourceClass, String xName)
	{
		// -1 is returned only if the lookup throws. getIdentifier itself returns 0 for a name that
		// does not exist.
		int iResourceID = -1;
		
		try
		{
			Resources 	xResources 	= Asura.getResources();			
			iResourceID = xResources.getIdentifier(xName, xResourceClass, Asura.getPackageName());			
		}
		catch(Exception xException)
		{	
			Asura.OutputToDebugger.error("Failed to find resource R." + xResourceClass + "." + xName);
		}	
		
		return(iResourceID);
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static String getResource_String(String xName)
	{	
		int iResourceID = getResource(RTYPE_STRING, xName);
		// An unknown name therefore yields ID 0, not -1, and goes on to getResource_String(int),
		// which returns "<Not found>". The empty string comes back only when the lookup threw.
		return(iResourceID != -1 ? getResource_String(iResourceID) : "");
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static String getResource_String(int iResourceID)
	{
		String xResourceValue;
		try
		{
			Resources xResources = Asura.getResources();
			xResourceValue = xResources.getString(iResourceID);
		}
		catch (Exception xException)
		{
			Asura.OutputToDebugger.error("Failed to find resource-string " + iResourceID);
			// Resources.getString throws NotFoundException for an ID it does not hold, 0 included,
			// and that case ends up here.
			xResourceValue = "<Not found>";
		}
		
		return xResourceValue;
	}
}
