package com.velsatia.asura.cordova;

import android.content.res.AssetManager;

import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraLifecycleObserver;
import com.velsatia.asura.r2k.PDFReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plugin, for Cordova (JavaScript), that wraps up the AsuraReader library. */
public class Plugin extends CordovaPlugin
{
    /**
     * Runs when the class is loaded, before any plugin instance exists or any action is
     * dispatched.
     */
    static
    {
        // Ensure the library is loaded as early as possible!
        AsuraLib.loadSystemLibrary();
    }

    /**
     * Only the first instance is kept in g_plugin; a later instance does not replace it until
     * onDestroy clears it.
     */
    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();

        // Keep a reference to this plugin, to enable invoking JavaScript callback functions 

        if(g_plugin == null) g_plugin = this;

        //  Register the AsuraLifecycleObserver, to ensure native code can respond when the
        //  app is paused / resumed via Activity lifecycle changes.

        AsuraLifecycleObserver.registerObserver();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared so events sent after destruction are logged rather than sent to a web view that
        // is gone.
        g_plugin = null;
    }


    /** Called when Cordova has evoked an Asura function. */
    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callback) throws JSONException
    {
        //  Ensure we have a working reference to the Main Activity and the Context.

        Asura.setMainActivity(cordova.getActivity());
        // Refreshed on every call, before dispatch, so sendJavascript and the reader always use
        // the current Activity.
        Asura.setContext(cordova.getContext());

        //  Redirect actions to the AsuraReader Java API.

        if("initialise".equals(action))
            { initialise(callback); return true; }

        if("pdfOpen".equals(action))
            { pdfOpen(params, callback); return true; }
        if("pdfClose".equals(action))
            { pdfClose(callback); return true; }
        if("pdfGotoPage".equals(action))
            { pdfGotoPage(params, callback); return true; }
        if("pdfSetBookmarks".equals(action))
            { pdfSetBookmarks(params, callback); return true; }
        if("pdfGetCurrentPage".equals(action))
            { pdfGetCurrentPage(callback); return true; }
        if("pdfGetPageCount".equals(action))
            { pdfGetPageCount(callback); return true; }
        if("pdfIsDocumentOpen".equals(action))
            { pdfIsDocumentOpen(callback); return true; }
        if("pdfUpdateSetting".equals(action))
            { pdfUpdateSetting(params, callback); return true; }
        if("pdfGetBookmarks".equals(action))
            { pdfGetBookmarks(params, callback); return true; }
        if("pdfGetSettings".equals(action))
            { pdfGetSettings(params, callback); return true; }

        if("getBuildType".equals(action))
            { getBuildType(params, callback); return true; }
        if("getBuildVersion".equals(action))
            { getBuildVersion(params, callback); return true; }

        if("pdfPreview".equals(action))
            { pdfPreview(params, callback); return true; }

        if("migrateData".equals(action))
            { migrateData(params, callback); return true; }
        if("removeOldAppData".equals(action))
            { removeOldAppData(params, callback); return true; }

        // Returning false tells Cordova the action name is not recognised, so the JavaScript
        // caller gets an error.
        return false;
    }

    /** Open a PDF. */
    private void pdfOpen(JSONArray params, final CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 1; // file
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfOpen (expecting " + paramKeyCount + ").");
            return;
        }

        JSONObject paramObject = params.getJSONObject(0);
        if((paramObject == null) || (paramObject.length() == 0))
        {
            callback.error("No valid params!");
            return;
        }

        String filename = null;
        if(paramObject.has("file")) filename = paramObject.getString("file");
        if((filename == null) || filename.isEmpty())
        {
            callback.error("Missing 'file' object from pdfOpen parameter object.");
            return;
        }

        String parentTitle = "";
        if(paramObject.has("title")) parentTitle = paramObject.getString("title");

        String productCode = "";
        if(paramObject.has("productCode")) productCode = paramObject.getString("productCode");
        if(productCode.isEmpty())
        {
            callback.error("Missing 'productCode' object from pdfOpen parameter object.");
            return;
        }

        // Pages are 1-based, and page 1 is used when no 'page' key is given.
        int page = 1;
        if(paramObject.has("page")) page = paramObject.getInt("page");
        if(page < 1)
        {
            callback.error("Invalid 'page' parameter (must be > 0)");
            return;
        }

        // Only one document can be open at a time. All parameters are checked before this point,
        // so an invalid request is rejected even when no document is open.
        if(PDFReader.isDocumentOpen())
        {
            callback.error(DOCUMENT_ALREADY_OPEN);
            return;
        }

        //  If the user has specified a 'settings' object, update the current settings.

        updateSettings(paramObject.optJSONObject("settings"));

        //  If the user has specified an array of 'bookmarks', configure the custom
        //  Bookmark list for the specified PDF document.

        if(paramObject.has("bookmarks"))
        {
            File file = new File(filename);
            // Only the name after the last dot is removed and the directory is dropped, e.g.
            // "/storage/x/Guide.v2.pdf" gives the title "Guide.v2"; a name with no dot is used
            // whole.
            String bookmarkTitle = file.getName();                  // Remove the FileExtension from the title, so that the 
            int extensionIndex = bookmarkTitle.lastIndexOf('.');    // Bookmarks Menu shows a friendly name!
            if(extensionIndex >= 0) bookmarkTitle = bookmarkTitle.substring(0, extensionIndex);
            setBookmarks(bookmarkTitle, paramObject.getJSONArray("bookmarks"));
        }

        //  If we're using a Debug Version of the Library, ensure that the PDF document
        //  has been copied to external storage.

        if(!AsuraLib.isSubmissionBuild())
        {
            // Submission builds open the path exactly as given; only other builds rewrite and copy
            // it.
            filename = checkIfFileShouldBeCopied(filename);
        }

        //  ---- OPEN DOCUMENT ----

        PDFReader.open(filename, parentTitle, productCode, page);
        callback.success(filename + " displayed.");
    }

    /** Preview a PDF. */
    private void pdfPreview(JSONArray params, final CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 1; // file
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfPreview (expecting " + paramKeyCount + ").");
            return;
        }

        JSONObject paramObject = params.getJSONObject(0);
        if((paramObject == null) || (paramObject.length() == 0))
        {
            callback.error("No valid params!");
            return;
        }

        JSONArray images = null;
        // The preview images are passed on to the reader as a JSON array string.
        if(paramObject.has("previewImages")) images = paramObject.getJSONArray("previewImages");
        if((images == null) || (images.length() == 0))
        {
            callback.error("Missing 'previewImages' object from pdfPreview parameter object.");
            return;
        }

        String parentTitle = "";
        if(paramObject.has("title")) parentTitle = paramObject.getString("title");

        String productCode = "";
        if(paramObject.has("productCode")) productCode = paramObject.getString("productCode");
        if(productCode.isEmpty())
        {
            callback.error("Missing 'productCode' object from pdfPreview parameter object.");
            return;
        }

        if(PDFReader.isDocumentOpen())
        {
            callback.error(DOCUMENT_ALREADY_OPEN);
            return;
        }

        //  If the user has specified a 'settings' object, update the current settings.

        updateSettings(paramObject.optJSONObject("settings"));

        //  ---- OPEN PREVIEW ----

        PDFReader.preview(images.toString(), parentTitle, productCode);
        callback.success("Preview displayed.");
    }

    /** Update library settings. */
    private static void updateSettings(JSONObject settings) throws JSONException
    {
        if(settings == null) return;

        // Only the boolean settings are read from a 'settings' object; a Brightness key in it is
        // ignored here and can only be set through pdfUpdateSetting.
        final String[] settingNames = new String[]
            { SETTING_DOUBLE_PAGE_VIEW, SETTING_PAGE_SLIDE_ANIMATION, SETTING_SCREEN_TIMEOUT };

        for(String name : settingNames)
        {
            // Keys that are missing are skipped, so the current value of that setting stays as it
            // is.
            if(settings.has(name)) PDFReader.updateBoolSetting(name, settings.getBoolean(name));
        }
    }

    /** Send an event to the Web Layer. */
    public static void sendEvent(String type) { sendEvent(type, null); }
    public static void sendEvent(String type, JSONObject detail)
    {
        // The type goes inside single quotes in the script, so it must not contain a single quote.
        // For example, sendEvent("pdf:closed") dispatches a CustomEvent named 'pdf:closed' with
        // 'detail' set to {}.
        String s = "var event = new CustomEvent('" + type + "', { 'detail':";    // E.g. 'pdf:closed'
        s += ((detail != null) ? detail.toString() : "{}");         // E.g. {"param1": "valueA", ...}
        s += "}); document.dispatchEvent(event);";
        s = "javascript:" + s;

        sendJavascript(s);
    }

    /** Execute JavaScript on the current Web Layer. */
    private static void sendJavascript(final String javaScript)
    {
        //  Ensure this runs on the Main Thread.

        Asura.getMainActivity().runOnUiThread(new Runnable()
            { public void run()
                {
                    // Check the plugin again at run time, because onDestroy may clear g_plugin
                    // between posting this Runnable and running it.
                    if(g_plugin != null) g_plugin.webView.loadUrl("javascript:" + javaScript);
                    else Asura.OutputToDebugger.info("sendEvent - No Cordova Web View found!");
                }
            }
        );
    }


    /** Checking if PDF needs to be copied, and copy over if necessary. */
    private String checkIfFileShouldBeCopied(String filename)
    {
        // Keep the path as passed in, because the asset is opened by this relative name after
        // 'filename' is rewritten to its storage location.
        String assetPath = filename;

        // Only paths under these four roots count as absolute; anything else is treated as
        // relative to the external storage folder, e.g. "books/guide.pdf" becomes
        // getExternalStoragePath() + "/books/guide.pdf".
        if(!(filename.startsWith("/storage/")) && !(filename.startsWith("/mnt/")) && !(filename.startsWith("/sdcard/")) && !(filename.startsWith("/data/")))
        {
            //  Assume the 'filename' is actually a relative path to a local asset.

            filename = Asura.getExternalStoragePath() + "/" + filename;
        }

        File file = new File(filename);

        // An existing file is reused as it is and never overwritten, so the copy only happens the
        // first time a path is opened.
        if(!file.exists())
        {
            final AssetManager assets = cordova.getActivity().getAssets();
            
            Asura.OutputToDebugger.info("Writing " + filename);
            // A relative path such as "books/guide.pdf" needs its folder before the copy.
            Asura.ensureDirectoryExists(filename);

            // Copy failures are only logged and the rewritten path is still returned, so
            // PDFReader.open may receive a path that does not exist. A partial copy is deleted, so
            // a later open copies the asset again.
            try
            {
                InputStream is = assets.open(assetPath);
                // The nested try blocks close the output stream first and the asset stream second,
                // even when the copy fails part way through.
                try
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    try
                    {
                        byte[] buffer = new byte[1024];
                        int count;
                        // The loop ends when read returns -1 at the end of the asset, copying 1024
                        // bytes at a time.
                        while((count = is.read(buffer)) > 0) { fos.write(buffer, 0, count); }
                    }
                    catch(Exception e) { Asura.OutputToDebugger.error("Error occurred when copying PDF " + e.getMessage(), e); file.delete(); }
                    finally
                    {
                        // Ensure both streams are always closed off

                        fos.close();
                    }
                }
                catch(Exception e) { Asura.OutputToDebugger.error("Error occurred when copying PDF " + e.getMessage(), e); }
                finally
                {
                    is.close();
                }
            }
            catch(Exception e) { Asura.OutputToDebugger.error("Error occurred when copying PDF " + e.getMessage(), e); }
        }

        return filename;
    }


    /** Initialise Asura. */
    private void initialise(CallbackContext callback)
    {
        // A false result is reported to the caller as the library having already been initialised.
        if(PDFReader.initialise())
        {
            callback.success();
        }
        else
        {
            callback.error("Asura has already been initialised!");
        }
    }

    /** Close the current PDF. */
    private void pdfClose(CallbackContext callback)
    {
        if(!PDFReader.isDocumentOpen())
        {
            callback.error(NO_DOCUMENT_IS_OPEN);
        }
        else
        {
            // Close is only called when the reader reports an open document; otherwise the caller
            // gets NO_DOCUMENT_IS_OPEN.
            PDFReader.close();
            callback.success();
        }
    }

    /** Goto a specific page in the PDF. */
    private void pdfGotoPage(JSONArray params, CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 1; // Page
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfGotoPage (expecting " + paramKeyCount + ").");
            return;
        }

        int Page = params.getInt(0);
        if(Page < 1)
        {
            callback.error("Invalid PDF page (must be > 0)");
            return;
        }

        if(!PDFReader.isDocumentOpen())
        {
            callback.error(NO_DOCUMENT_IS_OPEN);
            return;
        }

        //  ---- GOTO PAGE ----

        PDFReader.gotoPage(Page);
        callback.success();
    }

    /** Set custom bookmarks array. */
    private void pdfSetBookmarks(JSONArray params, CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 2; // Document Title, Bookmarks
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfSetBookmarks (expecting " + paramKeyCount + ").");
            return;
        }

        String DocumentTitle = params.getString(0);
        JSONArray Bookmarks = params.getJSONArray(1);

        if(DocumentTitle == null)
        {
            callback.error("Invalid Document Name.");
            return;
        }
        if(Bookmarks == null)
        {
            callback.error("Invalid Bookmarks array.");
            return;
        }

        //  Set the bookmarks for the specified document.

        setBookmarks(DocumentTitle, Bookmarks);

        callback.success();
    }

    private void setBookmarks(String documentTitle, JSONArray arr) throws JSONException
    {
        // Every element must be numeric; getInt throws a JSONException for any other value, and
        // that exception propagates out of execute.
        int[] bookmarkArray = new int[arr.length()];
        for(int i = 0; i < arr.length(); ++i)
        {
            bookmarkArray[i] = arr.getInt(i);
        }

        PDFReader.setBookmarks(documentTitle, bookmarkArray);
    }

    /** Return the current page being viewed. */
    private void pdfGetCurrentPage(CallbackContext callback)
    {
        // Returns whatever page the reader reports, without first checking that a document is
        // open.
        callback.success(PDFReader.getCurrentPage());
    }

    /** Return the number of pages in the PDF. */
    private void pdfGetPageCount(CallbackContext callback)
    {
        int pageCount = PDFReader.getPageCount();
        // Any count of zero or less is reported as no document being open.
        if(pageCount > 0)
        {
            callback.success(pageCount);
        }
        else
        {
            callback.error(NO_DOCUMENT_IS_OPEN);
        }
    }

    /** Return whether or not a PDF is loaded/opened. */
    private void pdfIsDocumentOpen(CallbackContext callback)
    {
        // Sent as 1 or 0 because the callback sends an integer result.
        callback.success(PDFReader.isDocumentOpen() ? 1 : 0);
    }

    /** Update the value of a named Setting. */
    private void pdfUpdateSetting(JSONArray params, CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 2; // Setting Name, Setting Value
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfUpdateSetting (expecting " + paramKeyCount + ").");
            return;
        }

        // Setting names are compared case-sensitively against the SETTING_ constants.
        String SettingName = params.getString(0);
        if(SettingName == null)
        {
            callback.error("Invalid Setting Name for Asura.pdfUpdateSetting.");
            return;
        }

        //  Update the specified Setting.
        //  NOTE: Asura only expects one Setting value type: either bool or double !

        if(	SettingName.equals(SETTING_PAGE_SLIDE_ANIMATION) ||
            SettingName.equals(SETTING_SCREEN_TIMEOUT) ||
            SettingName.equals(SETTING_DOUBLE_PAGE_VIEW))
        { PDFReader.updateBoolSetting(SettingName,     params.getBoolean(1)); }

        else if(SettingName.equals(SETTING_BRIGHTNESS))
        { PDFReader.updateDoubleSetting(SettingName,   params.getDouble(1)); }

        else
        {
            // An unknown name is rejected before any setting changes and before success is sent.
            callback.error("Unknown Setting Name '" + SettingName + "' in Asura.pdfUpdateSetting.");
            return;
        }

        callback.success();
    }

    /** Retrieve the bookmarks for the specified Bookmark Table. */
    private void pdfGetBookmarks(JSONArray params, CallbackContext callback) throws JSONException
    {
        //  ---- PARAMETER CHECKING ----

        final int paramKeyCount = 1; // Bookmark Table
        if(params.length() < paramKeyCount)
        {
            callback.error("Not enough parameters for Asura.pdfGetBookmarks (expecting " + paramKeyCount + ").");
            return;
        }

        String BookmarkTable = params.getString(0);
        if(BookmarkTable == null)
        {
            callback.error("Invalid Setting Name for Asura.pdfGetBookmarks.");
            return;
        }

        //  Retrieve the Bookmarks and return as a new JSON Array.

        final int bookmarkCount = PDFReader.getBookmarkCount(BookmarkTable);
        final JSONArray arr = new JSONArray();
        // Bookmarks are fetched by index, from 0 to one less than the count, and keep the reader's
        // order.
        for(int i = 0; i < bookmarkCount; ++i)
        {
            arr.put(PDFReader.getBookmark(BookmarkTable, i));
        }

        callback.success(arr);
    }

    /** Retrieve a list of all library Settings. */
    private void pdfGetSettings(JSONArray params, CallbackContext callback)
    {
        final boolean pageSlideAnimation = PDFReader.isPageSlideAnimationEnabled();
        final boolean screenTimeout = PDFReader.isScreenTimeoutEnabled();
        final boolean doublePageView = PDFReader.isDoublePageViewEnabled();

        //  Create the JSON object to contain the Settings values.

        JSONObject settings = new JSONObject();

        try
        {
            // The keys are the SETTING_ names, so a value read here can be passed back to
            // pdfUpdateSetting. Brightness is not included.
            settings.put(SETTING_PAGE_SLIDE_ANIMATION, pageSlideAnimation);
            settings.put(SETTING_SCREEN_TIMEOUT, screenTimeout);
            settings.put(SETTING_DOUBLE_PAGE_VIEW, doublePageView);

            callback.success(settings);
        }
        catch(Exception e)
        {
            Asura.OutputToDebugger.error("Failed to create settings JSONObject", e);
        }
    }

    /** Retrieve build type for library. */
    private void getBuildType(JSONArray params, CallbackContext callback)
    {
        // A submission build is reported as "release" and every other build as "debug".
        callback.success(AsuraLib.isSubmissionBuild() ? "release" : "debug");
    }

    /** Retrieve build version for library. */
    private void getBuildVersion(JSONArray params, CallbackContext callback)
    {
        callback.success(AsuraLib.getBuildVersion());
    }

    /** Retrieve migrated data for this library and app. */
    private void migrateData(JSONArray params, CallbackContext callback)
    {
        callback.success(PDFReader.getMigratedData());
    }

    /** Remove the old app data for this library and app. */
    private void removeOldAppData(JSONArray params, CallbackContext callback)
    {
        PDFReader.removeOldAppData();
        callback.success();
    }

    private static final String DOCUMENT_ALREADY_OPEN =  "A PDF document is already open.";
    private static final String NO_DOCUMENT_IS_OPEN =    "No PDF document is open.";

    static Plugin g_plugin;

    /* NOTE: Setting names are case sensitive!! */

    public static final String SETTING_BRIGHTNESS =             "Brightness";
    public static final String SETTING_PAGE_SLIDE_ANIMATION =   "PageSlideAnimation";
    public static final String SETTING_SCREEN_TIMEOUT =         "ScreenTimeout";
    public static final String SETTING_DOUBLE_PAGE_VIEW =       "DoublePageView";
}
