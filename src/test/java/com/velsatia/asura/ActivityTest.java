/*
 * Drives a started AsuraActivity under Robolectric and checks, through the engine calls that
 * EngineOutput captures, that lifecycle, broadcasts, rendering, input and opening links reach the
 * engine. Tests that recreate the activity put the new controller into m_xMain.m_xController so
 * that view() and m_xMain.get() look at the new activity.
 */
package com.velsatia.asura;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();

	private static boolean registered(Class<?> xReceiverClass)
	{
		// True when any receiver registered on the application is an instance of xReceiverClass,
		// so subclasses match too.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(x -> xReceiverClass.isInstance(x.getBroadcastReceiver()));
	}

	private AsuraView view()
	{
		// The activity's view is expected to be the first child of the content frame; the cast
		// fails if anything else sits there.
		return (AsuraView) ((ViewGroup) m_xMain.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds a MotionEvent with one pointer per row of afPointers, row i giving pointer id i and
	 * its x and y; a negative iAxis sets no extra axis, otherwise each pointer gets fAxisValue on
	 * iAxis.
	 */
	private static MotionEvent event(int iAction, int iSource, float[][] afPointers, int iAxis, float fAxisValue)
	{
		MotionEvent.PointerProperties[] axProperties = new MotionEvent.PointerProperties[afPointers.length];
		MotionEvent.PointerCoords[] axCoords = new MotionEvent.PointerCoords[afPointers.length];
		for (int i = 0; i < afPointers.length; ++i)
		{
			axProperties[i] = new MotionEvent.PointerProperties();
			axProperties[i].id = i;
			axCoords[i] = new MotionEvent.PointerCoords();
			axCoords[i].x = afPointers[i][0];
			axCoords[i].y = afPointers[i][1];
			if (iAxis >= 0)
			{
				axCoords[i].setAxisValue(iAxis, fAxisValue);
			}
		}
		return MotionEvent.obtain(0, 0, iAction, afPointers.length, axProperties, axCoords, 0, 0, 1f, 1f, 0, 0, iSource, 0);
	}

	@Test
	public void lifecycleRegistersReceiversAndReachesTheEngine()
	{
		assertTrue(registered(AsuraBatteryLevelReceiver.class) && registered(AsuraConnectivityReceiver.class));
		m_xMain.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		m_xMain.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts are delivered through the main looper, so it is idled before the engine's
		// lines are checked.
		shadowOf(Looper.getMainLooper()).idle();
		m_xEngine.expect("onLowBattery()");
		m_xEngine.expect("onConnectivityChanged(" + Asura.getNetworkConnectionType() + ")");

		m_xMain.get().onWindowFocusChanged(false);
		m_xMain.get().onWindowFocusChanged(true);
		m_xMain.get().onLowMemory();
		m_xEngine.expect("onFocusLost()");
		m_xEngine.expect("onFocusGained()");
		m_xEngine.expect("onLowMemory()");

		Intent xResult = new Intent("picked");
		// Request code 4 and result code 1 reach the engine, and the intent can be collected only
		// once: the second retrieval returns null.
		m_xMain.get().onActivityResult(4, 1, xResult);
		m_xEngine.expect("processActivityResult(4, 1)");
		assertSame(xResult, AsuraActivityWrapper.retrieveIntentForAPI(4));
		assertNull(AsuraActivityWrapper.retrieveIntentForAPI(4));

		// Stopping the activity unregisters both receivers, so a later low-battery broadcast
		// prints nothing.
		m_xMain.m_xController.pause().stop();
		assertFalse(registered(AsuraBatteryLevelReceiver.class) || registered(AsuraConnectivityReceiver.class));
		m_xEngine.clear();
		m_xMain.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_xEngine.has("onLowBattery()"));

		// A recreated activity takes over the one view.
		AsuraView xView = view();
		m_xMain.m_xController.destroy();
		// The second activity is built after the first is destroyed, and the assertion expects it
		// to show the very same AsuraView instance.
		ActivityController<AsuraActivity> xSecond = Robolectric.buildActivity(AsuraActivity.class).setup();
		m_xMain.m_xController = xSecond;
		assertSame(xView, view());
	}

	@Test
	public void rotationKeepsTheActivity()
	{
		AsuraActivity xActivity = m_xMain.get();
		m_xEngine.clear();
		RuntimeEnvironment.setQualifiers("+land");
		// The same activity instance survives the landscape change and the engine sees neither
		// onDestroy nor onCreate, so the change is handled in place.
		m_xMain.m_xController.configurationChange();
		assertSame(xActivity, m_xMain.get());
		assertFalse(m_xEngine.has("onDestroy()") || m_xEngine.has("onCreate()"));
	}

	@Test
	public void rendererDrivesTheEngine() throws Exception
	{
		// The renderer is read from GLSurfaceView's private mRenderer field so its callbacks can
		// be called directly, without a GL thread; null arguments are enough for them here.
		Field xField = GLSurfaceView.class.getDeclaredField("mRenderer");
		xField.setAccessible(true);
		GLSurfaceView.Renderer xRenderer = (GLSurfaceView.Renderer) xField.get(view());
		xRenderer.onSurfaceCreated(null, null);
		xRenderer.onSurfaceChanged(null, 1920, 1080);
		xRenderer.onDrawFrame(null);
		m_xEngine.expect("onSurfaceCreated()");
		m_xEngine.expect("init(1920, 1080)");
		m_xEngine.expect("step()");
		assertEquals(1920f, AsuraLib.getSurfaceWidth(), 0f);

		view().surfaceDestroyed(view().getHolder());
		m_xEngine.expect("onSurfaceDestroyed()");

		Asura.setImmersiveMode(true);
		View xContent = m_xMain.get().findViewById(android.R.id.content);
		xContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// Regaining focus reapplies immersive mode through a posted step, hence the idle before
		// the flag is checked; switching it off restores plain visibility.
		view().onFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((xContent.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		Asura.setImmersiveMode(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, xContent.getSystemUiVisibility());
	}

	@Test
	public void keysJoystickTouchesAndMouseReachTheEngine()
	{
		assertTrue(m_xMain.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(m_xMain.get().onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// 29 is Android's key code for A; down and up reach the engine as pressed and released.
		m_xEngine.expect("setKey(29, true)");
		m_xEngine.expect("setKey(29, false)");

		assertTrue(m_xMain.get().dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, new float[][] { { 0, 0 } }, MotionEvent.AXIS_RZ, 0.5f)));
		// The RZ value reaches the engine as axis 3, and axis 5, left at zero in the event, is
		// sent as 0.
		m_xEngine.expect("setJoyAxis(3, 0.5)");
		m_xEngine.expect("setJoyAxis(5, 0)");

		AsuraLib.init(1920, 1080);
		// With a 1920 by 1080 surface and a view offset of 100, touches become fractions after the
		// offset is taken off y: (960, 640) gives 960 / 1920 = 0.5 and (640 - 100) / 1080 = 0.5.
		Asura.addOffsetToView(100);
		shadowOf(Looper.getMainLooper()).idle();
		m_xMain.get().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, new float[][] { { 960, 640 } }, -1, 0));
		m_xEngine.expect("setTouchInfo([0], [0.5], [0.5], true, false)");
		// Pointer index 1 lifts, so only pointer 0 at (0, 100) is reported, as (0, (100 - 100) /
		// 1080) = (0, 0); after the last pointer lifts the arrays are empty.
		m_xMain.get().dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), InputDevice.SOURCE_TOUCHSCREEN, new float[][] { { 0, 100 }, { 960, 640 } }, -1, 0));
		m_xEngine.expect("setTouchInfo([0], [0], [0], true, false)");
		m_xMain.get().dispatchTouchEvent(event(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, new float[][] { { 960, 640 } }, -1, 0));
		m_xEngine.expect("setTouchInfo([], [], [], true, false)");

		assertTrue(m_xMain.get().dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, new float[][] { { 480, 100 } }, -1, 0)));
		// A mouse hover is reported like a single touch with the two flags swapped: 480 / 1920 =
		// 0.25 and (100 - 100) / 1080 = 0.
		m_xEngine.expect("setTouchInfo([0], [0.25], [0], false, true)");
		assertTrue(m_xMain.get().dispatchGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, new float[][] { { 0, 0 } }, MotionEvent.AXIS_VSCROLL, -1f)));
		// A vertical scroll of -1 reaches the engine as mouse axis 3, with axis 2 at 0; a scroll
		// event carrying no scroll value is not consumed.
		m_xEngine.expect("setMouseAxis(2, 0)");
		m_xEngine.expect("setMouseAxis(3, -1)");
		assertFalse(m_xMain.get().dispatchGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, new float[][] { { 0, 0 } }, -1, 0)));

		// The engine does not take the back button, so the activity handles it and finishes.
		m_xMain.get().onBackPressed();
		m_xEngine.expect("onBackPressed()");
		assertTrue(m_xMain.get().isFinishing());
	}

	@Test
	public void linksThatOpenTheAppReachTheEngine()
	{
		m_xMain.m_xController.pause().stop().destroy();
		// The link the activity starts with reaches the engine once setup has run, and so does
		// each later link arriving through newIntent.
		ActivityController<AsuraActivity> xLinked = Robolectric.buildActivity(AsuraActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("app2000ad://open/level1"))).setup();
		m_xMain.m_xController = xLinked;
		m_xEngine.expect("onURLLoaded(\"app2000ad://open/level1\")");
		xLinked.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app2000ad://open/level2")));
		m_xEngine.expect("onURLLoaded(\"app2000ad://open/level2\")");
		m_xEngine.clear();
		// An intent with the alarm notification action is not treated as a link even though it
		// carries data; the next AsuraAlarmSystem.update reports it instead, with handle 0 and no
		// data.
		xLinked.newIntent(new Intent("asura.intent.action.ALARM_NOTIFICATION").setData(Uri.parse("app2000ad://alarm")));
		assertFalse(m_xEngine.has("onURLLoaded"));
		AsuraAlarmSystem.update();
		m_xEngine.expect("alarmCallback(0, null)");
	}
}
