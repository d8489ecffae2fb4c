package com.velsatia.asura;

import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, under Robolectric, and prints the log and the engine's
 * lines: mvn -q test -Dtest=AppLauncher -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		// The host's part: Android creates the manifest's lifecycle provider before any activity.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.velsatia.app2000ad.lifecycle-trojan");
		ActivityController<AsuraActivity> xController = Robolectric.buildActivity(AsuraActivity.class).setup();
		xController.pause().stop();
		// ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		xController.destroy();
	}
}
