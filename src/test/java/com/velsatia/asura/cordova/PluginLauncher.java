/*
 * Starts a CordovaHost activity under Robolectric and sends a fixed script of Asura actions
 * through its exec method, in the order a web page would call them, printing each call, its status
 * and message, and any web-view URL the call caused. pdfOpen runs before the page, bookmark and
 * settings queries that need an open document, and pdfClose runs before the final open check.
 */
package com.velsatia.asura.cordova;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the Cordova host and calls the plugin's actions as cordova.exec does, printing each
 * result and each event that reaches the web view:
 * mvn -q test -Dtest=PluginLauncher -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLauncher
{
	private CordovaHost m_xHost;

	private void exec(String xAction, String xArgs) throws Exception
	{
		// Reads the URL before the call so that any change afterwards can be printed as the event
		// this action dispatched.
		String xLastUrl = m_xHost.lastLoadedUrl();
		System.out.println("cordova.exec(\"Asura\", \"" + xAction + "\", " + xArgs + ")");
		PluginResult xResult = m_xHost.exec(xAction, xArgs);
		// A null result is printed as a refusal; otherwise the status number indexes
		// PluginResult.StatusMessages to get its name.
		System.out.println("  -> " + ((xResult == null) ? "refused (unknown action)" : PluginResult.StatusMessages[xResult.getStatus()] + ": " + xResult.getMessage()));
		if (!m_xHost.lastLoadedUrl().equals(xLastUrl))
		{
			System.out.println("  web view: " + m_xHost.lastLoadedUrl());
		}
	}

	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output from the host and plugin to stdout, alongside the printed
		// calls.
		ShadowLog.stream = System.out;
		ActivityController<CordovaHost> xController = Robolectric.buildActivity(CordovaHost.class).setup();
		m_xHost = xController.get();
		exec("initialise", "[]");
		exec("getBuildType", "[]");
		exec("getBuildVersion", "[]");
		exec("pdfOpen", "[{\"file\": \"docs/sample.pdf\", \"title\": \"Sample\", \"productCode\": \"SAMPLE-1\", \"bookmarks\": [2]}]");
		exec("pdfGetPageCount", "[]");
		exec("pdfGotoPage", "[3]");
		exec("pdfGetCurrentPage", "[]");
		exec("pdfGetBookmarks", "[\"sample\"]");
		exec("pdfUpdateSetting", "[\"DoublePageView\", true]");
		exec("pdfGetSettings", "[]");
		exec("pdfClose", "[]");
		exec("pdfIsDocumentOpen", "[]");
		exec("fly", "[]");
		xController.pause().stop().destroy();
	}
}
