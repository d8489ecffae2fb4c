package com.velsatia.asura;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sequence runs on its own thread and reads the clock that Robolectric moves, so the test
 * moves the clock and lets the main looper run what the thread posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
	@Rule public RunningActivity m_xMain = new RunningActivity();

	@After
	public void stop()
	{
		AsuraSplashScreen.clearSequence();
		waitUntil(() -> !AsuraSplashScreen.isSequenceActive());
	}

	private static void waitUntil(BooleanSupplier xCondition)
	{
		for (int i = 0; i < 100 && !xCondition.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(xCondition.getAsBoolean());
	}

	private static void advance(long liMs)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(liMs));
	}

	private static Dialog showing()
	{
		Dialog xDialog = ShadowDialog.getLatestDialog();
		return (xDialog != null && xDialog.isShowing()) ? xDialog : null;
	}

	private static int image(Dialog xDialog)
	{
		ImageView xImage = xDialog.findViewById(AsuraConfig.getResource("id", "splash_image"));
		return (xImage.getDrawable() != null) ? shadowOf(xImage.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void aTimedScreenThenATouchEndedOne()
	{
		assertTrue(AsuraSplashScreen.canSequenceBeEnded());
		AsuraSplashScreen.addToSequence("icon", 5, Color.WHITE, -1, 1000, true);
		// A screen whose image does not exist is dropped, in either form.
		AsuraSplashScreen.addToSequence("no_such_splash_art", 0, Color.WHITE, -1, 1000, false);
		AsuraSplashScreen.addToSequence("no_such_splash_art", 0, Color.WHITE, -1, false);
		AsuraSplashScreen.addToSequence("icon", 0, Color.WHITE, 500, false);
		AsuraSplashScreen.startSequence();
		assertTrue(AsuraSplashScreen.isSequenceActive());

		waitUntil(() -> showing() != null);
		Dialog xFirst = showing();
		assertEquals(AsuraConfig.getResource("drawable", "icon"), image(xFirst));
		assertEquals("Text 3347807.5", ((TextView) xFirst.findViewById(AsuraConfig.getResource("id", "splash_message"))).getText().toString());
		assertEquals(View.VISIBLE, xFirst.findViewById(AsuraConfig.getResource("id", "splash_spinner")).getVisibility());

		// The first screen ends by itself after its 1000 ms.
		advance(1100);
		waitUntil(() -> showing() != null && showing() != xFirst);
		Dialog xSecond = showing();
		assertNotSame(xFirst, xSecond);
		assertEquals(AsuraConfig.getResource("drawable", "icon"), image(xSecond));
		assertEquals("", ((TextView) xSecond.findViewById(AsuraConfig.getResource("id", "splash_message"))).getText().toString());
		assertEquals(View.INVISIBLE, xSecond.findViewById(AsuraConfig.getResource("id", "splash_spinner")).getVisibility());
		assertFalse(AsuraSplashScreen.canSequenceBeEnded());

		// A touch within the 500 ms of disabled input is ignored; one after it ends the screen.
		MotionEvent xTouch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		xSecond.onTouchEvent(xTouch);
		advance(600);
		waitUntil(AsuraSplashScreen::canSequenceBeEnded);
		assertSame(xSecond, showing());
		xSecond.onTouchEvent(xTouch);
		waitUntil(() -> !AsuraSplashScreen.isSequenceActive());
		assertFalse(xSecond.isShowing());
	}

	@Test
	public void endingOrRestartingClosesAnUntimedScreen() throws Exception
	{
		AsuraSplashScreen.addToSequence("icon", 0, Color.WHITE, -1, false);
		AsuraSplashScreen.startSequence();
		waitUntil(() -> showing() != null);
		Dialog xDialog = showing();
		AsuraSplashScreen.endSequence();
		waitUntil(() -> !AsuraSplashScreen.isSequenceActive());
		assertFalse(xDialog.isShowing());

		// Ended while its dialog is still waiting for the UI thread: that dialog is closed too.
		AsuraSplashScreen.startSequence();
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); ++i) Thread.sleep(20);
		AsuraSplashScreen.endSequence();
		for (int i = 0; i < 100 && AsuraSplashScreen.isSequenceActive(); ++i) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(showing());

		// Started again before the first dialog is up: the first sequence ends, the new one stays.
		AsuraSplashScreen.startSequence();
		AsuraSplashScreen.startSequence();
		waitUntil(() -> showing() != null);
		Dialog xRestarted = showing();
		assertTrue(AsuraSplashScreen.isSequenceActive());
		AsuraSplashScreen.endSequence();
		waitUntil(() -> !AsuraSplashScreen.isSequenceActive());
		assertFalse(xRestarted.isShowing());
	}
}
