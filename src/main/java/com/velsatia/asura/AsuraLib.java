package com.velsatia.asura;

/**
 * Global class containing members used in loading the native library and accessing the
 * rest of Asura.
 */

public class AsuraLib
{
	/**
	 * Public and non-final, so it can be reassigned at run time.
	 */
	public static Class<?> s_xMainActivityClass = AsuraActivity.class;

	//----------------------------------------------------------------------------------------------
	// Simple flag defining if the library has been loaded yet or not
	//----------------------------------------------------------------------------------------------
	private static boolean s_bIsSystemLibraryLoaded = false;

	//----------------------------------------------------------------------------------------------
	// Attempts to load the native code library.
	//----------------------------------------------------------------------------------------------
	public static void loadSystemLibrary()
	{
		// Repeated calls do nothing once loading has succeeded.
		if (!s_bIsSystemLibraryLoaded)
		{
			try
			{
				System.loadLibrary("Asura_Android");
				System.err.println("Native code library '" + "Asura_Android" + "' loaded successfully.\n");
				s_bIsSystemLibraryLoaded = true;
			}
			catch(Exception | UnsatisfiedLinkError e)
			{
				// The flag stays false here, so a later call tries to load again.
				System.err.println("Native code library 'Asura_Android' failed to load.\n" + e);
			}
		}
	}

	/**
	 * Calling any native method before loadSystemLibrary succeeds throws UnsatisfiedLinkError.
	 */
	public static native float getSurfaceWidth();
	public static native float getSurfaceHeight();

	//---------------------------------------------------------------------------------------------------------------------
	// Setters
	//---------------------------------------------------------------------------------------------------------------------
	public static native void setPaths(String xBasePath, String xSavePath, String xTemporaryPath);
	public static native void setPathsForExpansionAPK(String xAPKFile, String xDataFile);
	public static native boolean setKey(int uVirtualKey, boolean bDown);
	public static native boolean setJoyAxis(int uVirtualJoy, float fAxisValue);
	public static native boolean setMouseAxis(int uVirtualAxis, float fAxisValue);
	public static native void setTouchInfo(int pxTouchID[], float[] pfReferenceData, float[] pfPosData, boolean bPress, boolean bMove);
	public static native void setTextBuffer(String xText, int iCursorPos);				// Store the latest contents of a text editing buffer
	public static native void endTextInput();											// Stop getting input for a string
	public static native void setIsLandscapeOrientation(boolean bIsLandScape);				// Set the landscape/portraite orientation
	public static native void setDeviceDownDirection(float fX, float fY, float fZ);			// Setup using the x, y and z direction of the device


	//---------------------------------------------------------------------------------------------------------------------
	// LifeCycle
	//---------------------------------------------------------------------------------------------------------------------
	public static native void onApplicationCreate();
	public static native void onCreate();
	/**
	 * Also called from AsuraLifecycleObserver on the process ON_START event.
	 */
	public static native void onStart();												// Equivalent to OnStart, NOT onResume
	public static native void onStop();
	public static native void onLowMemory();
	public static native void onLowBattery();
	/**
	 * Also called from AsuraLifecycleObserver on the process ON_RESUME event.
	 */
	public static native void onRestart();												// Equivalent to OnRestart
	public static native void onResume();												// Equivalent to Activity.onResume
	public static native void onPause();												// Equivalent to Activity.onPause
	public static native boolean onBackPressed();
	public static native void onDestroy();												// Activity destruction
	public static native void onSaveInstanceState();
	public static native void onSurfaceCreated();
	public static native void onSurfaceDestroyed();
	public static native void onFocusGained();
	public static native void onFocusLost();
	public static native void init(int iWidth, int iHeight);
	public static native boolean step();

	//---------------------------------------------------------------------------------------------------------------------
	// Queries
	//---------------------------------------------------------------------------------------------------------------------
	public static native String getBuildVersion();
	public static native String getProjectName();
	public static native int getSupportedRotation();
	public static native boolean isDebugOutputEnabled();
	public static native boolean isSubmissionBuild();
	public static native String getLocalisedString(int uStringTableID, int uStringID);

	//---------------------------------------------------------------------------------------------------------------------
	// Callbacks
	//---------------------------------------------------------------------------------------------------------------------
	public static native void onURLLoaded(String xURL);										/// Called when a URL is loaded from a web source
	public static native void onWebViewClosed();
	public static native void processActivityResult(int iRequestCode, int iResultCode);		/// Opening up other activities and waiting to return result
};
