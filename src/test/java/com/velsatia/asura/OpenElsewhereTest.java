/*
 * Checks how Asura hands web pages, store pages, mail and files to other activities, and how it
 * changes the main window. Each call starts an activity from the running AsuraActivity. The
 * started() helper idles the main looper and takes the next intent that activity recorded, or null
 * when none was started. Web pages go to AsuraWebviewActivity, which the test then builds from
 * that intent to check what it loads and which lifecycle steps it reports to the engine.
 */
package com.velsatia.asura;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenElsewhereTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();

	/**
	 * Idling first matters because the start request may be queued on the main looper; without it
	 * the intent would not yet be recorded.
	 */
	private Intent started()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(m_xMain.get()).getNextStartedActivity();
	}

	@Test
	public void webPageOpensInTheWebviewActivityAndReportsToTheEngine()
	{
		// An empty URL is refused: openURL returns false and no activity starts.
		assertFalse(Asura.openURL("", false));
		assertNull(started());

		// With false as the second argument the page opens in the in-app webview activity; with
		// true the URL is sent out as the data of an intent, as the next test shows.
		assertTrue(Asura.openURL("https://example.com/news", false));
		Intent xIntent = started();
		assertEquals(AsuraWebviewActivity.class.getName(), xIntent.getComponent().getClassName());

		ActivityController<AsuraWebviewActivity> xWeb = Robolectric.buildActivity(AsuraWebviewActivity.class, xIntent).setup();
		// The activity's WebView is taken as the first child of its content view.
		WebView xView = (WebView) ((android.view.ViewGroup) xWeb.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/news", shadowOf(xView).getLastLoadedUrl());
		shadowOf(xView).getWebViewClient().onPageFinished(xView, "https://example.com/news");
		m_xEngine.expect("onURLLoaded(\"https://example.com/news\")");
		// Leaving the activity reports it minimised, not closed.
		xWeb.userLeaving();
		m_xEngine.expect("setWebviewActivityMinimised()");
		// A rotation recreates the page's activity; the page has not closed.
		xWeb.recreate();
		assertFalse(m_xEngine.has("onWebViewClosed()"));
		// Only a finish followed by destroy reports the close; the recreate above did not.
		xWeb.get().finish();
		xWeb.pause().stop().destroy();
		m_xEngine.expect("onWebViewClosed()");
	}

	@Test
	public void browserStoresAndMailOpenOutside()
	{
		Asura.openURL("https://example.com", true);
		assertEquals(Uri.parse("https://example.com"), started().getData());
		// A null or empty package name falls back to the app's own package; a given name is used
		// as it is.
		Asura.openGooglePlay(null);
		assertEquals("market://details?id=com.velsatia.app2000ad", started().getDataString());
		Asura.openGooglePlay("com.other.game");
		assertEquals("market://details?id=com.other.game", started().getDataString());
		Asura.openAmazonAppStore("");
		assertEquals("amzn://apps/android?p=com.velsatia.app2000ad", started().getDataString());

		Asura.sendMail("help@example.com", "Hi there", "a+b & c");
		// The mail intent is wrapped in another intent and carried in its EXTRA_INTENT; the
		// subject and body are percent-encoded, a space becoming %20, a plus %2B and an ampersand
		// %26.
		Intent xMail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@example.com?subject=Hi%20there&body=a%2Bb%20%26%20c", xMail.getDataString());
	}

	@Test
	public void filesOpenThroughTheFileProvider() throws Exception
	{
		// openFile returns 2 for a path with no file and 3 for an existing file with the unknown
		// .zzz extension, which canOpenFile also rejects.
		assertEquals(2, Asura.openFile("/nowhere/book.pdf", false));
		File xUnknown = new File(m_xMain.get().getFilesDir(), "notes.zzz");
		xUnknown.createNewFile();
		assertEquals(3, Asura.openFile(xUnknown.getPath(), false));
		assertFalse(Asura.canOpenFile(xUnknown.getPath()));

		File xBook = new File(m_xMain.get().getFilesDir(), "book.pdf");
		xBook.createNewFile();
		// Success returns 0, and the intent carries a file-provider content URI with the file's
		// type and a read grant, so the receiving app can read the file.
		assertEquals(0, Asura.openFile(xBook.getPath(), true));
		Intent xView = started();
		// Files under the app's files directory map to the provider's files path, while those
		// under the cache storage path map to external_cache.
		assertEquals("content://com.velsatia.app2000ad.fileprovider/files/book.pdf", xView.getDataString());
		assertEquals("application/pdf", xView.getType());
		assertTrue((xView.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		File xCached = new File(Asura.getCacheStoragePath(), "cached.pdf");
		xCached.createNewFile();
		assertEquals(0, Asura.openFile(xCached.getPath(), true));
		assertEquals("content://com.velsatia.app2000ad.fileprovider/external_cache/cached.pdf", started().getDataString());
	}

	@Test
	public void windowSettingsAndQuit()
	{
		// Passing false to setScreenTimeout sets keep-screen-on, and passing true clears it again;
		// immersive mode sets the hide-navigation flag.
		Asura.setScreenTimeout(false);
		Asura.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Asura.setImmersiveMode(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((m_xMain.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m_xMain.get().getRequestedOrientation());
		assertTrue((m_xMain.get().findViewById(android.R.id.content).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		Asura.setScreenTimeout(true);
		Asura.setImmersiveMode(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, m_xMain.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// quitApplication only finishes the activity; RunningActivity skips finishing activities
		// when it cleans up, so the test takes it through destroy itself.
		Asura.quitApplication();
		assertTrue(m_xMain.get().isFinishing());
		m_xMain.m_xController.pause().stop().destroy();
	}
}
