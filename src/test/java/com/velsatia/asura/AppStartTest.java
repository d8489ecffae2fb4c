/*
 * Checks that the manifest's application class starts the engine and that the main activity's
 * lifecycle, from creation to destruction, reaches the engine in order.
 */
package com.velsatia.asura;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();

	@Test
	public void appStartsAndItsLifecycleReachesTheEngine()
	{
		Application xApplication = RuntimeEnvironment.getApplication();
		assertTrue(xApplication instanceof AsuraApplication);
		// Android ran onCreate before the test; run it again while the engine's lines are captured.
		xApplication.onCreate();
		assertSame(xApplication, Asura.getAppContext());
		assertTrue(m_xEngine.has("onApplicationCreate()"));

		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.velsatia.app2000ad.lifecycle-trojan");
		ActivityController<AsuraActivity> xController = Robolectric.buildActivity(AsuraActivity.class).setup();
		assertSame(xController.get(), Asura.getMainActivity());
		assertTrue(xController.get().findViewById(android.R.id.content) != null);
		// All four calls are expected in the output after setup alone.
		for (String xCall : new String[] { "onCreate()", "onStart()", "onResume()", "onRestart()" })
		{
			assertTrue(xCall, m_xEngine.has(xCall));
		}

		xController.saveInstanceState(new android.os.Bundle());
		assertTrue(m_xEngine.has("onSaveInstanceState()"));
		// Saving state goes through the engine and leaves a non-null outgoing state in
		// AsuraActivityWrapper.
		assertTrue(AsuraActivityWrapper.getOutInstanceState() != null);

		xController.pause().stop();
		// Idling a second of main-looper time lets delayed work queued by the stop run before the
		// activity is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		xController.destroy();
		// The order is judged by the first position of each line in the captured text.
		assertTrue(m_xEngine.text().indexOf("[engine] onPause()") < m_xEngine.text().indexOf("[engine] onStop()"));
		assertTrue(m_xEngine.has("onDestroy()"));
	}
}
