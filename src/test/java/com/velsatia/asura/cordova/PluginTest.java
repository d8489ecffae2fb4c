/*
 * Robolectric tests drive the Asura Cordova plugin through CordovaHost.exec with JSON argument
 * strings and check each result's status and message. Events the plugin raises are checked through
 * the host's last loaded URL, which holds only the most recent event. Each test gets a fresh host
 * from startHost, and stopHost closes any document PDFReader still reports open before tearing the
 * activity down.
 */
package com.velsatia.asura.cordova;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;

import com.velsatia.asura.AsuraLifecycleObserver;
import com.velsatia.asura.r2k.PDFReader;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
	/**
	 * Left without its closing brace so callers can append more fields and then close the object,
	 * as in SAMPLE + ", \"page\": 0}".
	 */
	private static final String SAMPLE = "{\"file\": \"docs/sample.pdf\", \"productCode\": \"P1\"";

	private ActivityController<CordovaHost> m_xController;
	private CordovaHost m_xHost;

	@Before
	public void startHost()
	{
		m_xController = Robolectric.buildActivity(CordovaHost.class).setup();
		m_xHost = m_xController.get();
	}

	@After
	public void stopHost()
	{
		// Closes a document a test left open, since later tests such as
		// pdfOpenRefusesBadParameters expect pdfIsDocumentOpen to report 0.
		if (PDFReader.isDocumentOpen())
		{
			PDFReader.close();
		}
		m_xController.pause().stop().destroy();
	}

	private String ok(String xAction, String xArgs) throws Exception
	{
		PluginResult xResult = m_xHost.exec(xAction, xArgs);
		// The failure text includes action, arguments and the result message, so a refused call
		// shows why it was refused.
		assertEquals(xAction + " " + xArgs + ": " + xResult.getMessage(), PluginResult.Status.OK.ordinal(), xResult.getStatus());
		return xResult.getMessage();
	}

	private String error(String xAction, String xArgs) throws Exception
	{
		PluginResult xResult = m_xHost.exec(xAction, xArgs);
		assertEquals(xAction + " " + xArgs, PluginResult.Status.ERROR.ordinal(), xResult.getStatus());
		// getStrMessage gives the bare text, whereas getMessage returns the JSON form, which
		// quotes strings, as in "\"debug\"" for getBuildType.
		return xResult.getStrMessage();
	}

	private void assertEvent(String xType, String xDetail)
	{
		// Builds the exact URL expected for a CustomEvent of the given type whose detail is the
		// given JSON text.
		assertEquals("javascript:javascript:var event = new CustomEvent('" + xType + "', { 'detail':" + xDetail + "}); document.dispatchEvent(event);", m_xHost.lastLoadedUrl());
	}

	@Test
	public void pluginRegistersTheObserverAndForgetsTheWebViewWhenDestroyed() throws Exception
	{
		// Unregistering first makes the count taken next reflect only the registration that
		// creating the plugin causes.
		AsuraLifecycleObserver.unregisterObserver();
		LifecycleRegistry xLifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
		int iObservers = xLifecycle.getObserverCount();
		// Fetching the plugin from the host is expected to add exactly one lifecycle observer and
		// set the static Plugin.g_plugin.
		Plugin xPlugin = (Plugin) m_xHost.plugin();
		assertEquals(iObservers + 1, xLifecycle.getObserverCount());
		assertSame(xPlugin, Plugin.g_plugin);

		String xUrl = m_xHost.lastLoadedUrl();
		xPlugin.onDestroy();
		assertNull(Plugin.g_plugin);
		// After onDestroy a reader event must leave the web view's last URL unchanged.
		PDFReader.onDocumentClosed("Asura.pdf.documentClosed");
		assertEquals(xUrl, m_xHost.lastLoadedUrl());
	}

	@Test
	public void openReadNavigateAndCloseADocument() throws Exception
	{
		ok("initialise", "[]");
		assertEquals("Asura has already been initialised!", error("initialise", "[]"));

		// A relative asset path is copied to the external files dir in a non-submission build.
		String xOpened = ok("pdfOpen", "[" + SAMPLE + ", \"page\": 2, \"title\": \"T\", \"settings\": {\"ScreenTimeout\": true}, \"bookmarks\": [3]}]");
		// The copy keeps the relative path "docs/sample.pdf" under the host's external files
		// directory.
		File xCopy = new File(m_xHost.getExternalFilesDir(null), "docs/sample.pdf");
		assertTrue(xCopy.length() > 0);
		// JSON output escapes each slash as \/, so the path is escaped the same way before
		// comparing.
		assertTrue(xOpened, xOpened.contains(xCopy.getPath().replace("/", "\\/")));
		assertEvent("Asura.pdf.documentLoaded", "{\"message\":\"" + xCopy.getPath().replace("/", "\\/") + "\"}");
		assertEquals("1", ok("pdfIsDocumentOpen", "[]"));
		assertEquals("3", ok("pdfGetPageCount", "[]"));
		// The open asked for page 2, so that is the current page; the sample has 3 pages.
		assertEquals("2", ok("pdfGetCurrentPage", "[]"));
		assertEquals("[3]", ok("pdfGetBookmarks", "[\"sample\"]"));
		assertTrue(ok("pdfGetSettings", "[]").contains("\"ScreenTimeout\":true"));

		ok("pdfGotoPage", "[3]");
		// The event pairs the page set at open (2) with the requested page (3).
		assertEvent("Asura.pdf.pageChanged", "{\"lastPage\":2,\"newPage\":3}");
		assertEquals("Invalid PDF page (must be > 0)", error("pdfGotoPage", "[0]"));
		// A second pdfOpen while one document is open is refused, even with valid parameters.
		assertEquals("A PDF document is already open.", error("pdfOpen", "[" + SAMPLE + "}]"));

		ok("pdfClose", "[]");
		assertEvent("Asura.pdf.documentClosed", "{}");
		assertEquals("0", ok("pdfIsDocumentOpen", "[]"));
		assertEquals("No PDF document is open.", error("pdfClose", "[]"));
		assertEquals("No PDF document is open.", error("pdfGotoPage", "[1]"));
		assertEquals("No PDF document is open.", error("pdfGetPageCount", "[]"));

		// Without settings or bookmarks; the copy made above is reused.
		ok("pdfOpen", "[" + SAMPLE + "}]");
		// With no "page" field the document opens at page 1.
		assertEquals("1", ok("pdfGetCurrentPage", "[]"));
	}

	@Test
	public void pdfOpenRefusesBadParameters() throws Exception
	{
		assertEquals("Not enough parameters for Asura.pdfOpen (expecting 1).", error("pdfOpen", "[]"));
		assertEquals("No valid params!", error("pdfOpen", "[{}]"));
		assertEquals("Missing 'file' object from pdfOpen parameter object.", error("pdfOpen", "[{\"productCode\": \"P1\"}]"));
		assertEquals("Missing 'productCode' object from pdfOpen parameter object.", error("pdfOpen", "[{\"file\": \"a.pdf\"}]"));
		assertEquals("Invalid 'page' parameter (must be > 0)", error("pdfOpen", "[" + SAMPLE + ", \"page\": 0}]"));
		assertEquals("0", ok("pdfIsDocumentOpen", "[]"));
	}

	@Test
	public void previewCountsItsImages() throws Exception
	{
		assertEquals("Missing 'previewImages' object from pdfPreview parameter object.", error("pdfPreview", "[{\"productCode\": \"P1\"}]"));
		// previewImages mixes a plain string with an object holding "src"; the page count of 2
		// shows the comma inside "b,c.png" does not split it.
		ok("pdfPreview", "[{\"previewImages\": [\"a.png\", {\"src\": \"b,c.png\"}], \"productCode\": \"P1\", \"title\": \"Preview\"}]");
		// For a preview, the loaded event carries the title rather than a file path.
		assertEvent("Asura.pdf.documentLoaded", "{\"message\":\"Preview\"}");
		assertEquals("2", ok("pdfGetPageCount", "[]"));
		assertEquals("1", ok("pdfGetCurrentPage", "[]"));
	}

	@Test
	public void bookmarksSettingsAndBuildQueries() throws Exception
	{
		ok("pdfSetBookmarks", "[\"Guide\", [1, 4]]");
		// Only the last bookmark's event is visible, so page 4 with set true is what the URL
		// shows.
		assertEvent("Asura.pdf.bookmarkUpdated", "{\"page\":4,\"set\":true}");
		assertEquals("[1,4]", ok("pdfGetBookmarks", "[\"Guide\"]"));
		assertEquals("[]", ok("pdfGetBookmarks", "[\"Unknown\"]"));

		// Reads the current value and then flips it, so the test holds whatever the setting's
		// starting value is.
		boolean bOld = ok("pdfGetSettings", "[]").contains("\"PageSlideAnimation\":true");
		ok("pdfUpdateSetting", "[\"PageSlideAnimation\", " + !bOld + "]");
		assertEvent("Asura.pdf.settingChanged", "{\"name\":\"PageSlideAnimation\",\"oldValue\":" + bOld + ",\"newValue\":" + !bOld + "}");
		assertTrue(ok("pdfGetSettings", "[]").contains("\"PageSlideAnimation\":" + !bOld));
		ok("pdfUpdateSetting", "[\"Brightness\", 0.5]");
		// Brightness's starting value is not known here, so only the start of the event detail is
		// checked.
		assertTrue(m_xHost.lastLoadedUrl().contains("{\"name\":\"Brightness\",\"oldValue\":"));
		assertEquals("Unknown Setting Name 'Volume' in Asura.pdfUpdateSetting.", error("pdfUpdateSetting", "[\"Volume\", 1]"));

		assertEquals("\"debug\"", ok("getBuildType", "[]"));
		// A length above 2 means the quoted version string holds at least one character.
		assertTrue(ok("getBuildVersion", "[]").length() > 2);
		assertEquals("\"\"", ok("migrateData", "[]"));
		ok("removeOldAppData", "[]");
		// An unknown action gives a null result rather than an ERROR result.
		assertNull(m_xHost.exec("pdfFly", "[]"));
	}

	@Test
	public void readerEventsReachTheWebView() throws Exception
	{
		// Events follow an action, which creates the plugin and makes the host the main activity.
		ok("pdfIsDocumentOpen", "[]");
		PDFReader.onDocumentLoaded("loaded", "/docs/a.pdf");
		// The path's slashes come back escaped in the event detail.
		assertEvent("loaded", "{\"message\":\"\\/docs\\/a.pdf\"}");
		PDFReader.onPageChanged("page", 3, 4);
		assertEvent("page", "{\"lastPage\":3,\"newPage\":4}");
		PDFReader.onBookmarkUpdated("mark", 5, false);
		assertEvent("mark", "{\"page\":5,\"set\":false}");
		PDFReader.onSettingChanged("setting", "ScreenTimeout", true, false);
		assertEvent("setting", "{\"name\":\"ScreenTimeout\",\"oldValue\":true,\"newValue\":false}");
		PDFReader.onSettingChanged("setting", "Brightness", 0.25f, 0.75f);
		// Float values appear in the detail in their short decimal form, 0.25 and 0.75.
		assertEvent("setting", "{\"name\":\"Brightness\",\"oldValue\":0.25,\"newValue\":0.75}");
		PDFReader.onDocumentClosed("closed");
		assertEvent("closed", "{}");
		PDFReader.sendPressAnalyticsEvent("press", 12.5f, 40f, "next", 2);
		// The press event nests its parameters, with 40f written as 40 in the coordinates array.
		assertEvent("press", "{\"event\":\"Press\",\"params\":{\"Coordinates\":[12.5,40],\"Element\":\"next\",\"Taps\":2}}");
	}
}
