/*
 * Connects a PDF viewer implemented in native code to Cordova script events. `open` and `preview`
 * store their arguments in static fields. They then post a task to the main activity's UI thread,
 * which launches `AsuraActivity` and calls the matching private native start method. The `on*`
 * callbacks and `sendPressAnalyticsEvent` build small JSON payloads and pass them to
 * `Plugin.sendEvent` under the callback ID the caller supplies. `initialise` loads the APK assets
 * before it runs the native Cordova setup.
 */
package com.velsatia.asura.r2k;

import android.content.Intent;

import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.cordova.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDFReader {
	
	/**
	 * The posted task reads these static fields when it runs, not when it is posted, so it sees
	 * the values from the most recent `open` or `preview` call.
	 */
	static String s_filePath;
	static String s_title;
	static String s_previewImageData;
	static String s_productCode;
	static int s_startPage;

	public static void open(String filePath, String title, String productCode, int startPage) {
		s_filePath = filePath;
		s_title = title;
		s_startPage = startPage;
		s_productCode = productCode;
		// The activity launch and the native start call both run on the UI thread, inside a single
		// `try` block.
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent asuraActivityIntent = new Intent(Asura.getMainActivity(), AsuraActivity.class);
				try
				{
					Asura.getMainActivity().startActivity(asuraActivityIntent);
					// `startActivity` only queues the launch, so this native call runs before
					// `AsuraActivity` has been created.
					startPDFViewer(s_filePath, s_title, s_productCode, s_startPage);
				}
				catch(Exception ex)
				{
					// A failure in either step is logged and then dropped, so the caller of `open`
					// gets no error.
					Asura.OutputToDebugger.error("Unable to start Asura activity." + ex.getMessage(), ex);
				}
			}
		});
	}

	public static void preview(String previewImageData, String title, String productCode) {
		s_previewImageData = previewImageData;
		s_title = title;
		// A preview always starts at page 1, whereas `open` takes the start page from its caller.
		s_startPage = 1;
		s_productCode = productCode;
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent asuraActivityIntent = new Intent(Asura.getMainActivity(), AsuraActivity.class);
				try
				{
					Asura.getMainActivity().startActivity(asuraActivityIntent);
					startPDFPreview(s_previewImageData, s_title, s_productCode, s_startPage);
				}
				catch(Exception ex)
				{
					Asura.OutputToDebugger.error("Unable to start Asura activity." + ex.getMessage(), ex);
				}
			}
		});
	}

	public static void onDocumentClosed(String closedCallback) {
		// The closed event carries no payload, only the callback ID.
		Plugin.sendEvent(closedCallback);
	}
	
	public static void onDocumentLoaded(String loadedCallback, String filePath) {
		try
		{
			JSONObject obj = new JSONObject();
			// The loaded file path is sent under the key "message".
			obj.put("message", filePath);
			Plugin.sendEvent(loadedCallback, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.pdf.documentLoaded event", ex);
		}		
	}
	
	public static void onPageChanged(String pageChangedCallback, int prevPage, int currentPage) {
		try
		{
			JSONObject obj = new JSONObject();
			// For example, a move from page 3 to page 4 sends {"lastPage":3,"newPage":4}.
			obj.put("lastPage", prevPage);
			obj.put("newPage", currentPage);
			Plugin.sendEvent(pageChangedCallback, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.pdf.pageChanged event", ex);
		}		
	}

	public static void onBookmarkUpdated(String bookmarkUpdatedCallback, int pageID, boolean bookmarkSet) {
		try
		{
			JSONObject obj = new JSONObject();
			// The "set" flag tells whether the bookmark on this page was added (true) or removed
			// (false).
			obj.put("page", pageID);
			obj.put("set", bookmarkSet);
			Plugin.sendEvent(bookmarkUpdatedCallback, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.pdf.bookmarkUpdated event", ex);
		}		
	}

	/**
	 * This overload and the float overload below use the same keys, so listeners receive one
	 * payload shape whether the values are booleans or numbers.
	 */
	public static void onSettingChanged(String settingChangedCallback, String settingName, boolean oldValue, boolean newValue) {
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("name", settingName);
			obj.put("oldValue", oldValue);
			obj.put("newValue", newValue);
			Plugin.sendEvent(settingChangedCallback, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.PDF.settingChanged event", ex);
		}		
	}

	public static void onSettingChanged(String settingChangedCallback, String settingName, float oldValue, float newValue) {
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("name", settingName);
			// The float values widen to double here, and `JSONObject.put` throws `JSONException`
			// for NaN or infinite values; the catch logs that case.
			obj.put("oldValue", oldValue);
			obj.put("newValue", newValue);
			Plugin.sendEvent(settingChangedCallback, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.PDF.settingChanged event", ex);
		}		
	}

	/**
	 * Sends {"event":"Press","params":{"Coordinates":[x,y],"Element":buttonName,"Taps":numTaps}};
	 * for example, a single tap at (10,20) gives "Coordinates":[10,20] and "Taps":1.
	 */
	public static void sendPressAnalyticsEvent(String eventID, float x, float y, String buttonName, int numTaps) {
		try
		{
			JSONObject paramsObj = new JSONObject();
			JSONArray coordsArray = new JSONArray();
			// `JSONArray.put` with a NaN or infinite coordinate throws `JSONException`, and the
			// payload is then not sent.
			coordsArray.put(x);
			coordsArray.put(y);
			paramsObj.put("Coordinates", coordsArray);
			paramsObj.put("Element", buttonName); 
			paramsObj.put("Taps", numTaps);
			
			JSONObject obj = new JSONObject();
			obj.put("event", "Press");
			obj.put("params", paramsObj);
			Plugin.sendEvent(eventID, obj);
		}
		catch(Exception ex)
		{
			Asura.OutputToDebugger.error("Failed to create params for Asura.PDF.settingChanged event", ex);
		}		
	}


	//
	// Native functions...
	//
	public static native boolean cordovaInitialise();
	
	// PDF reader...
	private native static void startPDFViewer(String filePath, String title, String productCode, int startPage);
	private native static void startPDFPreview(String previewImageData, String title, String productCode, int startPage);
	public native static void close();
	public native static void gotoPage(int pageIndex);
	public native static int getCurrentPage();
	public native static int getPageCount();
	public native static void setBookmarks(String docName, int[] bookmarkedPageIndicies);
	public native static int getBookmark(String docName, int offset);
	public native static int getBookmarkCount(String docName);

	public native static boolean isScreenTimeoutEnabled();
	public native static boolean isPageSlideAnimationEnabled();
	public native static boolean isDoublePageViewEnabled();

	public native static String  getMigratedData();
	
	//
	// General functions...
	//
	public native static void updateBoolSetting( String settingName, boolean newValue );
	public native static void updateDoubleSetting( String settingName, double newValue );

	public native static boolean removeOldAppData();
	
	public native static boolean  isDocumentOpen();

	
	public static boolean initialise()
	{
		// Assets are loaded before native initialisation; the return value comes only from
		// `cordovaInitialise`.
		Asura.getAPKAssets();
		return cordovaInitialise();
	}

}
