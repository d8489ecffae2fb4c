/*
 * Forwards the Android callbacks of one activity to an AsuraActivityWrapper, logging many of them
 * on the way. The native library is loaded once when the class is first initialised, before any
 * instance runs. onCreate records this activity and its application context in Asura, but only
 * where none is set yet. It then builds the wrapper and hands it the saved state. Lifecycle
 * callbacks call the base Activity method first and the wrapper second. Key and back events go to
 * the wrapper first and reach the base class only when the wrapper declines them.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AsuraActivity extends Activity
{
	/**
	 * Runs once when the class loads, so the library is loaded before any instance is created.
	 */
	static
	{
		AsuraLib.loadSystemLibrary();
	}

	protected void onCreate (Bundle savedInstanceState)
	{
		// The AsuraActivityWrapper constructor sets the main activity again without this check, so
		// once the wrapper is built this activity is the main one either way.
		if (Asura.getMainActivity() == null)
		{
			Asura.setMainActivity(this);
		}

		if (Asura.getAppContext() == null)
		{
			Asura.setContext(this.getApplicationContext());
		}

		// Each onCreate creates a new wrapper, but the view, result map and state bundles it uses
		// are static and shared with earlier wrappers.
		m_xActivityWrapper = new AsuraActivityWrapper(this);

		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("Package: " + Asura.getAppContext().getPackageName());
		Asura.displaySystemInfo();
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		// The action may be null, and onCreate prints that case explicitly as the text null.
		Intent xIntent = getIntent();
		String szAction = xIntent.getAction();

		Asura.OutputToDebugger.info("AsuraActivity.onCreate (intent: " + ((szAction == null) ? "null" : szAction) + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		// The base onCreate runs before the wrapper's onCreate, which sets window flags and the
		// content view on this activity.
		super.onCreate(savedInstanceState);
		m_xActivityWrapper.onCreate(this, savedInstanceState);
	}

	/**
	 * The wrapper stops battery updates and pauses the library and the view; onResume starts them
	 * again.
	 */
	protected void onPause()
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onPause");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		super.onPause();
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onPause();
		}
	}

	protected void onResume ()
	{
		Intent xIntent = getIntent();
		String szAction = xIntent.getAction();

		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onResume (intent: " + szAction + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		super.onResume();
		// Inform activity to run in foreground again
		if(m_xActivityWrapper != null)
			m_xActivityWrapper.onResume(this);
	}

	/**
	 * The wrapper registers the connectivity receiver here, and onStop unregisters it.
	 */
	@Override
	protected void onStart()
	{
		Intent xIntent = getIntent();
		String szAction = xIntent.getAction();

		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onStart (intent: " + szAction + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		super.onStart();
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onStop");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		super.onStop();
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onStop();
		}
	}

	@Override
	protected void onRestart()
	{
		Intent xIntent = getIntent();
		String szAction = xIntent.getAction();

		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onRestart (intent: " + szAction + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		super.onRestart();
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onRestart();
		}
	}

	protected void onDestroy()
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onDestroy called");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		super.onDestroy();
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onDestroy();
		}
	}

	/**
	 * The base class writes its own state into outState first, then the wrapper keeps a static
	 * reference to the same bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onSaveInstanceState(outState);
		}
	}

	public void onWindowFocusChanged (boolean hasFocus)
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraActivity.onWindowFocusChanged (" + (hasFocus ? "Has Focus)" : "Lost Focus)"));
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		super.onWindowFocusChanged(hasFocus);
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onWindowFocusChanged(hasFocus);
		}
	}

	protected void onNewIntent (Intent xIntent)
	{
		Asura.OutputToDebugger.info("AsuraActivity.onNewIntent (intent: " + xIntent.getAction() + ")");
		super.onNewIntent(xIntent);
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onNewIntent(xIntent);
		}
	}

	/**
	 * Returning true when the wrapper takes the key keeps the base Activity from also acting on
	 * it.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if (m_xActivityWrapper != null)
		{
			if (m_xActivityWrapper.onKeyDown(keyCode, event))
			{
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		if (m_xActivityWrapper != null)
		{
			if (m_xActivityWrapper.onKeyUp(keyCode, event))
			{
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}


	/**
	 * If the wrapper reports the back press as handled, the base class is skipped and the activity
	 * is not finished by it.
	 */
	public void onBackPressed ()
	{
		if (m_xActivityWrapper != null)
		{
			if (m_xActivityWrapper.onBackPressed())
			{
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * Returns true only for joystick-class events, whose axis values the wrapper passes on.
	 */
	public boolean onGenericMotionEvent (MotionEvent event)
	{
		return m_xActivityWrapper.onGenericMotionEvent(event);
	}

	/**
	 * The wrapper always returns true and the base dispatch is never called, so touches are not
	 * passed down to the view hierarchy from here.
	 */
	public boolean dispatchTouchEvent (MotionEvent event)
	{
		if (m_xActivityWrapper != null)
		{
			return m_xActivityWrapper.dispatchTouchEvent(event);
		}
		return false;
	}

	/**
	 * Because of short-circuit evaluation, onGenericMotionEvent runs only when the pointer path
	 * returns false, for example for a scroll with both axes at zero.
	 */
	public boolean dispatchGenericMotionEvent (MotionEvent event)
	{
		if (m_xActivityWrapper != null)
		{
			// Joystick events are not pointer events; they go on to onGenericMotionEvent.
			return m_xActivityWrapper.dispatchGenericMotionEvent(event) || onGenericMotionEvent(event);
		}
		return false;
	}

	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * The base class is not called; the wrapper stores data under requestCode so
	 * retrieveIntentForAPI can return it later.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (m_xActivityWrapper != null)
		{
			m_xActivityWrapper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Moves the shared view vertically; the wrapper subtracts the same offset from touch Y values.
	 */
	public void setOffsetY (int iOffset)
	{
		m_xActivityWrapper.setOffsetY(iOffset);
	}

	/**
	 * The values from Asura are divided by 1024*1024 before they are printed as MB.
	 */
	public void onLowMemory()
	{
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**");
		Asura.OutputToDebugger.error("** WARNING - LOW MEMORY DETECTED");
		Asura.OutputToDebugger.error("** App has used up " + (Asura.getUsedMemory() / (1024 * 1024)) + "MB. Free Memory is now " + (Asura.getAvailableMemory() / (1024 * 1024)) + "MB.");
		Asura.OutputToDebugger.error("**");
		Asura.OutputToDebugger.error("**********************************************************************************");
		Asura.OutputToDebugger.error("**********************************************************************************");

		m_xActivityWrapper.onLowMemory();
	}

	/**
	 * Null until onCreate assigns it, which is what the guarded callbacks check for.
	 */
	private AsuraActivityWrapper m_xActivityWrapper;
}
