/*
 * Carries the engine side of an activity: it sets up the window and a shared AsuraView, then turns
 * lifecycle callbacks, keys, touches, pointer and joystick motion into AsuraLib calls. The view,
 * the activity-result map and both state bundles are static, so they outlive one activity and are
 * reused by the next wrapper. The offset and the activity reference belong to each instance.
 * onCreate must run before onPause, onResume, onWindowFocusChanged or setOffsetY, because these
 * use the static view without a null check. Results from started activities wait in the map by
 * request code until retrieveIntentForAPI takes them out.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class AsuraActivityWrapper
{
	/**
	 * Makes the given activity the main one and creates the result map only once, for all
	 * wrappers.
	 */
	public AsuraActivityWrapper(Activity xActivity)
	{
		Asura.setMainActivity(xActivity);
		m_xActivity = xActivity;

		if (s_xActivityResultMap == null)
		{
			s_xActivityResultMap = new HashMap<Integer, Intent>();
		}
	}


	// Overridables ----------------------------------------------------------------------------------------------------

	public void onCreate (Activity xActivity, Bundle xSavedInstanceState)
	{
		if (xActivity != null)
		{
			// Up to Froyo the orientation is forced to landscape; up to Jelly Bean MR2 any sensor
			// orientation is allowed; later versions request nothing here. The game's own rotation
			// can override all of these at the end.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			{
				xActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				xActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}

			// This hides the top android bar
			int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			// Passing the same value as the mask sets both flags without changing any other window
			// flag.
			xActivity.getWindow().setFlags(flags, flags);

			Application xApplication = xActivity.getApplication();
			Asura.getAPKAssets();

			// The view is created once and reused across activities. When it already exists it is
			// first detached from its old parent, since a view can have only one parent when
			// setContentView adds it.
			if (s_View == null)
			{
				s_View = new AsuraView(xApplication);
			}
			else
			{
				((ViewGroup)s_View.getParent()).removeAllViews();
			}

			// Reapplies this wrapper's offset, which is 0 for a new wrapper.
			s_View.setTranslationY(m_iOffsetY);
			xActivity.setContentView(s_View);

			AsuraInput.initialiseEditBox(xActivity);

			// Stored before the launch intent is handled, so getSavedInstanceState already returns
			// this bundle while that intent is processed.
			s_xSavedInstanceState = xSavedInstanceState;
			// The launch intent takes the same path as intents delivered later through
			// onNewIntent.
			onNewIntent(xActivity.getIntent());

			// Allows volume buttons to control the music volume (always)
			xActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Calls any game specific onCreate stuff
			AsuraLib.onCreate();

			// Install a new temporary HTTP response cache
			try
			{
				// The cache lives in an http folder under the app cache directory, limited to 10 *
				// 1024 * 1024 bytes (10 MB).
				File xCacheDir = new File(xApplication.getApplicationContext().getCacheDir(), "http");
				android.net.http.HttpResponseCache.install(xCacheDir, 10 * 1024 * 1024);
			}
			catch (IOException e)
			{
				Asura.OutputToDebugger.error("HTTP response cache installation failed:" + e);
			}

			// Lock rotation to that supported by the game
			if (AsuraLib.getSupportedRotation() != -1)
			{
				xActivity.setRequestedOrientation(AsuraLib.getSupportedRotation());
			}
		}
	}

	public void finish()
	{
	}

	/**
	 * Stops battery updates, then pauses the library before the view.
	 */
	public void onPause ()
	{
		AsuraBatteryLevelReceiver.unregister();

		AsuraLib.onPause();

		s_View.onPause();
	}

	/**
	 * Makes the resuming activity the main one again and reapplies immersive mode last, after the
	 * library has resumed.
	 */
	public void onResume (Activity activity)
	{
		Asura.setMainActivity(activity);

		AsuraBatteryLevelReceiver.register();

		s_View.onResume();

		AsuraLib.onResume();

		Asura.setImmersiveMode();
	}

	public void onStart()
	{
		AsuraConnectivityReceiver.register(m_xActivity);
	}

	/**
	 * Writes pending cache entries to storage before the connectivity receiver is removed.
	 * getInstalled returns null when no cache is installed, for example when installation failed
	 * in onCreate.
	 */
	public void onStop()
	{
		// Flush cached file on install response cache
		HttpResponseCache xCache = HttpResponseCache.getInstalled();
		if (xCache != null)
		{
			xCache.flush();
		}

		AsuraConnectivityReceiver.unregister(m_xActivity);
	}

	public void onRestart()
	{
	}

	public void onDestroy()
	{
		AsuraLib.onDestroy();
	}

	/**
	 * Only a reference to the bundle is kept, so the library can reach it through
	 * getOutInstanceState during its save callback.
	 */
	public void onSaveInstanceState (Bundle xOutState)
	{
		s_xOutInstanceState = xOutState;

		AsuraLib.onSaveInstanceState();
	}

	/**
	 * The view learns of the focus change before the library is told.
	 */
	public void onWindowFocusChanged (boolean focused)
	{
		s_View.onFocusChanged(focused);

		if (focused)
		{
			AsuraLib.onFocusGained();
		}
		else
		{
			AsuraLib.onFocusLost();
		}
	}


	// Input -----------------------------------------------------------------------------------------------------------

	public void onNewIntent (Intent xIntent)
	{
		// Let the alarm system consume its own intents first
		if (AsuraAlarmSystem.handleIntent(xIntent))
		{
			return;
		}

		// Intents the alarm system does not claim go to the general handler, so each intent
		// reaches at most one of the two.
		AsuraIntentHandler.handleIntent(xIntent);
	}

	/**
	 * Both key methods return whether the library took the key; false lets the activity's base
	 * class handle it.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		return AsuraLib.setKey(keyCode, true);
	}

	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		return AsuraLib.setKey(keyCode, false);
	}

	public boolean onBackPressed()
	{
		return AsuraLib.onBackPressed();
	}

	public boolean onGenericMotionEvent (MotionEvent event)
	{
		// Slots 0 and 1 get X and Y, 2 and 3 get Z and RZ, and 4 and 5 get the two triggers.
		// Non-joystick events send nothing and return false.
		boolean bRet = false;
		// Check if the event has a joystick class device source
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
		{
			bRet = true;
			// Get normalised axis values
			float fHorizontal0 = event.getAxisValue(MotionEvent.AXIS_X);
			float fVertical0 = event.getAxisValue(MotionEvent.AXIS_Y);
			AsuraLib.setJoyAxis(0, fHorizontal0);
			AsuraLib.setJoyAxis(1, fVertical0);
			float fHorizontal1 = event.getAxisValue(MotionEvent.AXIS_Z);
			float fVertical1 = event.getAxisValue(MotionEvent.AXIS_RZ);
			AsuraLib.setJoyAxis(2, fHorizontal1);
			AsuraLib.setJoyAxis(3, fVertical1);
			float fLeftT = event.getAxisValue (MotionEvent.AXIS_LTRIGGER);
			float fRightT = event.getAxisValue (MotionEvent.AXIS_RTRIGGER);
			AsuraLib.setJoyAxis(4, fLeftT);
			AsuraLib.setJoyAxis(5, fRightT);

		}
		return bRet;
	}

	/**
	 * Always returns true, so every touch counts as consumed whether or not the library uses it.
	 */
	public boolean dispatchTouchEvent (MotionEvent event)
	{
		handleTouches(event, false);
		return true;
	}

	/**
	 * Only hover moves and scrolls from pointer-class sources are handled. A hover move is sent as
	 * a touch list with the hover flag set.
	 */
	public boolean dispatchGenericMotionEvent (MotionEvent event)
	{
		// Check if the event has a pointer class device source
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
		{
			boolean bHandled = false;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_HOVER_MOVE:
				{
					handleTouches(event, true);
					bHandled = true;
					break;
				}

				case MotionEvent.ACTION_SCROLL:
				{
					// Get scroll axis values
					float fScrollHorizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
					float fScrollVertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
					AsuraLib.setMouseAxis(2,fScrollHorizontal);
					AsuraLib.setMouseAxis(3,fScrollVertical);
					// A scroll with both axes at 0 still writes the zeros to the library but is
					// reported as unhandled.
					if ((fScrollVertical != 0.f) || (fScrollHorizontal != 0.f))
					{
						bHandled = true;
					}
					break;
				}
			}

			return bHandled;
		}

		return false;
	}

	private void handleTouches (MotionEvent event, boolean bHover)
	{
		// Positions are divided by the surface size, after the view's Y offset is subtracted. For
		// example, on a 1920x1080 surface with offset 0, a pointer at (960, 270) becomes (0.5,
		// 0.25).
		float fWidth = AsuraLib.getSurfaceWidth();
		float fHeight = AsuraLib.getSurfaceHeight();
		int iPointerTotal = event.getPointerCount();

		int iActionMask = event.getActionMasked();

		// Decide if we should take one touch data
		boolean bActionUp = ((iActionMask == MotionEvent.ACTION_UP) || (iActionMask == MotionEvent.ACTION_POINTER_UP) || (iActionMask == MotionEvent.ACTION_CANCEL));
		boolean bCancel = (iActionMask == MotionEvent.ACTION_CANCEL);
		// On UP or POINTER_UP the pointer at the action index is left out, and CANCEL leaves out
		// every pointer. A final UP with one pointer therefore sends empty arrays.
		int iTouchTotal = bCancel ? 0 : bActionUp ? (iPointerTotal - 1) : iPointerTotal;
		// Only a source exactly equal to the touchscreen value counts; a combined source value
		// does not.
		boolean bIsTouchscreen = (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN);

		int[] aiTouchIDs = new int[iTouchTotal];
		float[] afTouchX = new float[iTouchTotal];
		float[] afTouchY = new float[iTouchTotal];
		// For UP and POINTER_UP this index is the lifted pointer, which the loop skips.
		int iActionPointer = event.getActionIndex();

		int j = 0;
		for (int i = 0; i < iPointerTotal; ++i)
		{
			// Ignore one up action, or every pointer on cancel
			if (bCancel || (bActionUp && i == iActionPointer))
			{
				continue;
			}

			// Add touches
			afTouchX[j] = event.getX(i) / fWidth;
			afTouchY[j] = (event.getY(i) - m_iOffsetY) / fHeight;
			aiTouchIDs[j] = event.getPointerId(i);
			++j;
		}

		if(j != iTouchTotal)
		{
			Asura.OutputToDebugger.error("Unexpected number of touches");
		}

		AsuraLib.setTouchInfo(aiTouchIDs, afTouchX, afTouchY, bIsTouchscreen, bHover);
	}

	/**
	 * The intent is stored before the library is told, so processActivityResult can fetch it
	 * through retrieveIntentForAPI. A later result with the same code replaces one that was not
	 * yet read.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Store data in result map for later use
		s_xActivityResultMap.put(requestCode, data);
		AsuraLib.processActivityResult(requestCode, resultCode);
	}

	public void onConfigurationChanged (Configuration newConfig)
	{
	}

	/**
	 * Stores the offset that handleTouches subtracts and moves the shared view; onCreate must have
	 * created the view first.
	 */
	public void setOffsetY (int offset)
	{
		m_iOffsetY = offset;
		s_View.setTranslationY(m_iOffsetY);
	}

	public void onLowMemory()
	{
		AsuraLib.onLowMemory();
	}

	// Other functions -------------------------------------------------------------------------------------------------

	public static Intent retrieveIntentForAPI (int requestCode)
	{
		// Get followed by remove makes each result readable only once; an unknown or already taken
		// code returns null.
		final Intent xReturn = s_xActivityResultMap.get(requestCode);
		s_xActivityResultMap.remove(requestCode);
		return xReturn;
	}

	public static Bundle getSavedInstanceState()
	{
		return s_xSavedInstanceState;
	}

	public static Bundle getOutInstanceState()
	{
		return s_xOutInstanceState;
	}

	// Members ---------------------------------------------------------------------------------------------------------

	private static HashMap<Integer, Intent> s_xActivityResultMap;
	/**
	 * The bundle passed to the latest onCreate, which is null on a fresh start.
	 */
	private static Bundle s_xSavedInstanceState;
	/**
	 * The bundle from the latest onSaveInstanceState, held by reference.
	 */
	private static Bundle s_xOutInstanceState;
	/**
	 * One view shared by every wrapper and reparented in each onCreate.
	 */
	private static AsuraView s_View;

	/**
	 * Vertical shift in pixels, applied to the view and subtracted from touch Y.
	 */
	private int m_iOffsetY = 0;
	/**
	 * Used only to register and unregister the connectivity receiver.
	 */
	private Activity m_xActivity;

}
