/*
 * Gathers the app's Android platform helpers into one static class. It keeps the application
 * Context and main Activity given at startup, and many of its methods read those two fields
 * directly. Asset lookups go through a list of accessors, which getAPKAssets fills with the app's
 * own APK and, when one is found, a separate assets package; the list is searched in the order
 * accessors were added. UI work such as dialogs, toasts, URLs, store pages, immersive mode and
 * orientation is posted to the main activity's UI thread, and the dialog and assert helpers share
 * one tracked AlertDialog. The remaining methods report device, storage, memory and network
 * details as values or debug log lines.
 */
package com.velsatia.asura;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class Asura {

    static final String xTIMES_GAME_HAS_BEEN_RUN = "TimesGameHasBeenRun";
    /**
     * Application context from setContext. getResources, getPackageName, the version lookups,
     * getMemoryInfo and the external and cache storage paths dereference it, so it must be set
     * before any of them run.
     */
    private static Context s_xContext = null;
    /**
     * Activity used for UI-thread posting, dialogs, toasts and starting other activities. Several
     * methods use it without a null check, while the private runOnUiThread drops its runnable when
     * it is null.
     */
    private static Activity s_xMainActivity = null;
    public static void setContext(Context xContext) { s_xContext = xContext; }
    public static void setMainActivity(Activity xActivity) { s_xMainActivity = xActivity; }
    public static Context getAppContext() { return s_xContext; }
    public static Activity getMainActivity() { return s_xMainActivity; }

    public static Resources getResources() { return s_xContext.getResources(); }
    public static String getPackageName() { return s_xContext.getPackageName(); }
    public static String getPackageVersionName() 
    {
        // Returned if this package cannot be looked up; otherwise the installed versionName is
        // returned.
        String xVersionName = "<Unknown Version>";
        try
        {
            PackageManager xManager = s_xContext.getPackageManager();
            PackageInfo xPackageInfo = xManager.getPackageInfo(s_xContext.getPackageName(), 0);
            xVersionName = xPackageInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            OutputToDebugger.info("Failed to find package!");
        }
        return xVersionName;
    }
    public static int getPackageVersionCode() 
    {
        // Stays 0 if the package lookup fails.
        int iVersionCode = 0;
        try
        {
            PackageManager xManager = s_xContext.getPackageManager();
            PackageInfo xPackageInfo = xManager.getPackageInfo(s_xContext.getPackageName(), 0);
            iVersionCode = xPackageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            OutputToDebugger.info("Failed to find package!");
        }
        return iVersionCode;
    }
    
    
    /**
     * Asset sources that getAssetDescriptor searches in order. getAPKAssets adds the app's own APK
     * first and the external assets package second, so an asset present in both is served from the
     * app's APK.
     */
    private static Vector<AsuraAssetFileDescriptorAccessor> s_xAssetFileDescriptorAccessors = new Vector<AsuraAssetFileDescriptorAccessor>();
    /**
     * Asset source backed by one package's AssetManager, so the same class serves the app's APK or
     * the external assets package, depending on which Context built it.
     */
    static class
    APKAssetFileDescriptorAccessor extends AsuraAssetFileDescriptorAccessor
    {
        private AssetManager    m_xAssets;
        
        public APKAssetFileDescriptorAccessor(Context xContext)
        {
            m_xAssets = xContext.getAssets();
        }
        @Override
        public AssetFileDescriptor getAssetFileDescriptor(String szFilename)
        {
            AssetFileDescriptor xFD = null;
           
            try
            {
                // Any exception, such as a missing asset, leaves null so that getAssetDescriptor
                // moves on to the next accessor.
                xFD = m_xAssets.openFd(szFilename);
            }
            catch(Exception e)
            {
                // Not in this APK
            }
            
            return xFD;
        }
    };
    /**
     * Set as a side effect of every getExternalAssetsContext call.
     */
    private static boolean s_bIsUsingExternalAssetsAPK = false;
    /**
     * Guards getAPKAssets so that accessors and paths are set up only once.
     */
    private static boolean s_bAreAssetsInitialised = false;
    public static boolean IsUsingExternalAssetsAPK() { return s_bIsUsingExternalAssetsAPK; }
    public static void
    getAPKAssets()
    {
        if(!s_bAreAssetsInitialised)
        {
            // Set before any work is done, so a second call returns at once even if this call
            // found no context.
            s_bAreAssetsInitialised = true;
            
            String szPrimaryAPK = null;
            String szSecondaryAPK = null;
            String szFilesPath = null;
            if(s_xContext != null)
            {
                // Path of the installed APK file and of the app's private files directory, both
                // passed to AsuraLib.setPaths below.
                szPrimaryAPK = s_xContext.getApplicationInfo().sourceDir;
                szFilesPath = s_xContext.getFilesDir().getPath();
                
                AsuraAssetFileDescriptorAccessor xAPKAssetFileDescriptorAccessor = new APKAssetFileDescriptorAccessor(s_xContext);
                registerAssetFileDescriptorAccess(xAPKAssetFileDescriptorAccessor);
            }

            // Also sets s_bIsUsingExternalAssetsAPK. Returns null when there is no context, in
            // submission builds, or when no matching package is installed.
            Context xAssetsContext = Asura.getExternalAssetsContext();
            if(xAssetsContext != null)
            {
                szSecondaryAPK = xAssetsContext.getApplicationInfo().sourceDir;

                AsuraAssetFileDescriptorAccessor xAPKAssetFileDescriptorAccessor = new APKAssetFileDescriptorAccessor(xAssetsContext);
                registerAssetFileDescriptorAccess(xAPKAssetFileDescriptorAccessor);
            }

            // Any path that could not be found is passed as null, e.g. szSecondaryAPK when no
            // assets package is installed.
            AsuraLib.setPaths(szPrimaryAPK, szSecondaryAPK, szFilesPath);
        }

    }
    
    /**
     * Works out the name of a separate assets package from this app's own package and opens a
     * context for it. It copies tokens up to and including the one after "velsatia", then appends
     * "assets". For example, "com.velsatia.game.android" gives "com.velsatia.game.assets". With
     * no "velsatia" token every token is kept, so "a.b.c" gives "a.b.c.assets". Submission builds
     * never look for the package and always return null.
     */
    static public Context
    getExternalAssetsContext()
    {
        Context xExternalAssetsContext = null;
        if(s_xContext != null && !AsuraLib.isSubmissionBuild())
        {
            try
            {
                String szExternalPackageName = "";
                String szCurrentPackage = s_xContext.getPackageName();
                // split takes a regular expression, so the dot is bracketed; a bare "." would
                // match every character and yield no tokens.
                String[] aszTokens = szCurrentPackage.split("[.]");
                // Becomes true at the "velsatia" token, so exactly one more token is copied
                // before the loop stops.
                boolean bParsingRebellionTokens = false;
                for(String szToken : aszTokens)
                {
                    szExternalPackageName += (szToken + ".");
                    if(!bParsingRebellionTokens)
                    {
                        bParsingRebellionTokens = szToken.equals("velsatia");
                    }
                    else
                    {
                        break;
                    }
                }
                szExternalPackageName += "assets";

                // CONTEXT_IGNORE_SECURITY lets the other package's context load without the usual
                // security restrictions. A missing package throws NameNotFoundException, which
                // leaves the result null.
                xExternalAssetsContext = s_xContext.createPackageContext(szExternalPackageName, Context.CONTEXT_IGNORE_SECURITY);
            }
            catch(PackageManager.NameNotFoundException e)
            {
                OutputToDebugger.warn("Failed to find assets package!");
            }
        }
        
        // Overwritten on every call, so the flag reflects the most recent lookup.
        s_bIsUsingExternalAssetsAPK = (xExternalAssetsContext != null);
        
        return xExternalAssetsContext;
    }

    
    /**
     * Finishes only the main activity, and does nothing before setMainActivity has run.
     */
    public static void quitApplication()
    {
        if(s_xMainActivity != null)
        {
            s_xMainActivity.finish();
        }
    }

    /**
     * Last requested immersive state, which the no-argument setImmersiveMode applies again.
     */
    private static boolean s_bIsImmersiveMode = false;
    public static void
    setImmersiveMode()
    {
        // Posted to the UI thread because view methods must run there. The runnable reads the flag
        // when it runs, so if calls overlap the latest value wins.
        getMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View xDecoView = getMainActivity().findViewById(android.R.id.content);
                if(s_bIsImmersiveMode)
                {
                    // Sticky immersive mode hides the status and navigation bars and lays content
                    // out beneath them; a swipe shows the bars briefly before they hide again.
                    xDecoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                else
                {
                    // SYSTEM_UI_FLAG_VISIBLE replaces all the flags set above, so both bars come
                    // back.
                    xDecoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }                
            }
        });
    }
    public static void
    setImmersiveMode(boolean bEnabled)
    {
        // Stored first, because the posted runnable reads the field and not a captured value.
        s_bIsImmersiveMode = bEnabled;
        setImmersiveMode();
    }

    
    public static void
    setScreenTimeout(final boolean bWillTimeout)
    {
        s_xMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // true clears FLAG_KEEP_SCREEN_ON so the device may sleep as usual; false adds it
                // to keep the screen awake while this window is shown.
                if(bWillTimeout)
                {
                    s_xMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    s_xMainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static void
    setOrientation(final int iOrientation)
    {
        s_xMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // iOrientation is passed straight through, so it must be one of the
                // ActivityInfo.SCREEN_ORIENTATION_ values.
                s_xMainActivity.setRequestedOrientation(iOrientation);
            }
        });
    }

    
    
    /**
     * Normalises a name before asset lookup. null becomes "", letters are lowercased with the
     * English locale so the result doesn't depend on the device language, and backslashes become
     * the platform separator. For example, Data\Level1.PAK becomes data/level1.pak on Android.
     */
    public static String fixFilename(String szFilename)
    {
        if(szFilename == null)
        {
            szFilename = "";
        }
        szFilename = szFilename.toLowerCase(Locale.ENGLISH);
        szFilename = szFilename.replace('\\', File.separatorChar);

        return szFilename;
    }
    
    /**
     * Creates every missing parent directory of a file path, but never the final part. For
     * "/a/b/c.txt" it takes "/a/b", recurses to "/a", creates "/a" and then "/a/b". A path ending
     * in a slash, such as "/a/b/", creates "/a/b" itself. The iSlash > 0 test stops at a leading
     * slash, and a path with no slash does nothing.
     */
    public static void
    ensureDirectoryExists(String szFilePath)
    {
        int iSlash = szFilePath.lastIndexOf("/");
        if(iSlash > 0)
        {
            String szLeftSection = szFilePath.substring(0, iSlash);
            File xFile = new File(szLeftSection);
            if (!xFile.exists())
            {
                ensureDirectoryExists(szLeftSection);
                // The recursive call has already created the parents, so mkdir on a single level
                // is enough; its result is not checked.
                xFile.mkdir();
            }
        }
    }

    /**
     * Appends to the search list, so accessors registered earlier are asked first.
     */
    static public void
    registerAssetFileDescriptorAccess(AsuraAssetFileDescriptorAccessor xAccessor)
    {
        s_xAssetFileDescriptorAccessors.add(xAccessor);
    }
    
    /**
     * Asks each accessor in registration order with the normalised name and returns the first
     * descriptor found. If none is found it returns null and logs an error showing the name as it
     * was passed in.
     */
    static public AssetFileDescriptor
    getAssetDescriptor(String szFilename)
    {
        AssetFileDescriptor xAssetDescriptor = null;

        String szFixedFilename = fixFilename(szFilename);
        for(AsuraAssetFileDescriptorAccessor xAccessor : s_xAssetFileDescriptorAccessors)        
        {
            xAssetDescriptor = xAccessor.getAssetFileDescriptor(szFixedFilename);
            if(xAssetDescriptor != null)
            {
                break;
            }
        }
        
        if(xAssetDescriptor == null)
        {
            OutputToDebugger.error("Unable to retrieve asset descriptor for " + (szFilename != null ? szFilename : ""));
        }
        
        return xAssetDescriptor;
    }

    /**
     * Returns the AsuraHashID hash of the default locale's language code, such as "en".
     */
    public static int getLanguageCode() 
    {
        String szLanguage = Locale.getDefault().getLanguage();
        return new AsuraHashID(szLanguage).getHash();
    }

    /**
     * Same as getLanguageCode, but for the country code, such as "GB"; an empty code is hashed as
     * it is.
     */
    public static int getCountryCode() 
    {
        String szCountry = Locale.getDefault().getCountry();
        return new AsuraHashID(szCountry).getHash();
    }
    
    /**
     * API level of the running system, e.g. 21 on Lollipop.
     */
    public static int
    getOSVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }
    
    /**
     * Treats the device as a tablet when its smallest screen width is at least 600dp, so 600 gives
     * true and 411 gives false. An undefined width gives false.
     */
    public static boolean
    isTablet()
    {
    	boolean bIsTabletUI = false;
    	
        final int iSmallestScreenSizeInDp = Asura.getResources().getConfiguration().smallestScreenWidthDp;
        if(iSmallestScreenSizeInDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED)
        {
            bIsTabletUI = iSmallestScreenSizeInDp >= 600;
        }

        return bIsTabletUI;
    }
    
    
    
    /**
     * With bDismissDialog, cancels any tracked alert dialog from the calling thread; then posts the
     * runnable. If no main activity is set, the runnable is silently dropped.
     */
    private static void
    runOnUiThread(boolean bDismissDialog, Runnable xRunnable)
    {    
        if(bDismissDialog && s_xAlertDialog != null)
        {
            dismissAlertDialog();
        }
             
        if(s_xMainActivity != null)
        {
            s_xMainActivity.runOnUiThread(xRunnable);
        }
    }

    
    /**
     * Splits a ';'-separated list. String.split drops trailing empty entries, so "a;b;;" gives [a,
     * b], while "a;;b" keeps the empty middle entry. A null argument throws NullPointerException.
     */
    public static String[]
    unpackMungedStringArray(String szMungedStringArray)
    {
        String[] aszStrings = szMungedStringArray.split(";");
        
        return aszStrings;
    }

    
    public static boolean
    openURL(final String szURL, final boolean bExternal)
    {
        // The return value only says the URL was non-empty and was queued. A failure to start the
        // activity is logged later on the UI thread and never reaches the caller.
        boolean bSuccess = (szURL != null && !szURL.isEmpty());
        if(bSuccess)
        {
            // Passing true cancels any tracked alert dialog before the browser or web view opens.
            runOnUiThread(true, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent xIntent;
                        if(bExternal)
                        {
                            // External mode hands the URL to whichever app handles ACTION_VIEW for
                            // it.
                            xIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
                        }
                        else
                        {
                            // Internal mode opens AsuraWebviewActivity, which receives the address
                            // in the "url" extra.
                            xIntent = new Intent(Asura.getMainActivity(), AsuraWebviewActivity.class);
                            OutputToDebugger.info("  Got intent " + xIntent);
                            xIntent.putExtra("url", szURL);
                        }
                        try
                        {
                            s_xMainActivity.startActivity(xIntent);
                        }
                        catch(Exception e)
                        {
                            OutputToDebugger.error("Failed to open URL " + szURL + (bExternal ? "( External Browser)" : " (Internal Activity)"), e);   
                        }
                    }
                });
        }
               
        return bSuccess;
    }

    /**
     * Opens the Play Store page through a market: URI. A null or empty xAppID falls back to this
     * app's own package name.
     */
    public static void
    openGooglePlay(final String xAppID)
    {
        runOnUiThread(false, new Runnable()
        {            
            @Override
            public void run()
            {
                Uri xStoreURL = null;
                if(xAppID != null && !xAppID.isEmpty())
                {
                    xStoreURL = Uri.parse("market://details?id=" + xAppID);
                }
                else
                {
                    xStoreURL = Uri.parse("market://details?id=" + getPackageName());
                }
                if(xStoreURL != null)
                {
                    Intent xIntent = new Intent(Intent.ACTION_VIEW, xStoreURL);
                    try
                    {
                        // If no installed app handles market: links, startActivity throws and the
                        // error is only logged.
                        s_xMainActivity.startActivity(xIntent);
                    }
                    catch(Exception e)
                    {
                        OutputToDebugger.error("Failed to open Google Play to view " + xStoreURL.getPath(), e);
                    }
                }
            }
        });
    }

    /**
     * Works like openGooglePlay, but uses the amzn: scheme read by the Amazon Appstore.
     */
    public static void
    openAmazonAppStore(final String xAppID)
    {
        runOnUiThread(false, new Runnable()
        {            
            @Override
            public void run()
            {
                Uri xStoreURL = null;
                if(xAppID != null && !xAppID.isEmpty())
                {
                    xStoreURL = Uri.parse("amzn://apps/android?p=" + xAppID);      
                }
                else
                {
                    xStoreURL = Uri.parse("amzn://apps/android?p=" + getPackageName());
                }
                if(xStoreURL != null)
                {
                    Intent xIntent = new Intent(Intent.ACTION_VIEW, xStoreURL);
                    try
                    {
                        s_xMainActivity.startActivity(xIntent);
                    }
                    catch(Exception e)
                    {
                        OutputToDebugger.error("Failed to open Amazon Appstore to view " + xStoreURL.getPath(), e);
                    }
                }
            }
        });
    }

    /**
     * Builds a mailto: URI from the address, subject and body, then opens it through a chooser
     * with an empty title.
     */
    public static void
    sendMail(final String xAddress, final String xSubject, final String xBody)
    {
        runOnUiThread(false, new Runnable()
        {            
            @Override
            public void run()
            {
                Intent xIntent = new Intent(Intent.ACTION_SENDTO);
                xIntent.setType("plain/text");
                try
                {
                    // URLEncoder uses form encoding, which turns spaces into '+', and mail clients
                    // would show those literally, so each '+' is replaced with %20. For example,
                    // "Hi there" becomes "Hi%20there". A real '+' in the text is already encoded
                    // as %2B, so it survives. The address itself is not encoded.
                    xIntent.setData(Uri.parse("mailto:" + xAddress + "?subject=" + URLEncoder.encode(xSubject, "UTF-8").replace("+", "%20") + "&body=" + URLEncoder.encode(xBody, "UTF-8").replace("+", "%20")));
                    s_xMainActivity.startActivity(Intent.createChooser(xIntent, ""));
                }
                catch(UnsupportedEncodingException e)
                {
                    OutputToDebugger.error("Failed to encode URL data", e);
                }
            }
        });
    }

    /**
     * The single dialog tracked for dismissal. showAlertDialog replaces it, dismissAlertDialog
     * clears it, and runOnUiThread cancels it when passed true.
     */
    private static AlertDialog s_xAlertDialog = null;
    /**
     * Builds a dialog with the app icon and the message. It can be cancelled with Back only when
     * xOnCancel is given. The title is set only when it is non-empty, so xTitle must not be null.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Activity xActivity, String xTitle, String xMessage, DialogInterface.OnCancelListener xOnCancel)
    {
        AlertDialog.Builder xBuilder = new AlertDialog.Builder(xActivity);
                        
        // Looks up the drawable named "icon" through AsuraConfig.
        int iIconResourceID = AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, "icon");
        xBuilder.setCancelable(xOnCancel != null);
        xBuilder.setOnCancelListener(xOnCancel);
        xBuilder.setInverseBackgroundForced(true);  
        xBuilder.setIcon(iIconResourceID);
        if(xTitle.length() > 0)
        {
            xBuilder.setTitle(xTitle);
        }
        xBuilder.setMessage(xMessage);  
        
        return xBuilder;
    }
    
    public static void
    showAlertDialog(AlertDialog.Builder xBuilder)
    {
        // Replaces the tracked reference without closing the previous dialog; callers that go
        // through runOnUiThread(true, ...) have already cancelled it.
        s_xAlertDialog = xBuilder.create();
        s_xAlertDialog.show();
    }
        
    /**
     * Single-button variant: shows a neutral button that runs xOnClick.
     */
    public static void
    displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final DialogInterface.OnCancelListener xOnCancel, final String xButtonText, final DialogInterface.OnClickListener xOnClick)
    {
        runOnUiThread(true, new Runnable()
        {            
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder = createAlertDialogBuilder(xActivity, xTitle, xMessage, xOnCancel);

                xBuilder.setNeutralButton(xButtonText, xOnClick);
                
                showAlertDialog(xBuilder);
            }
        });
    }

    /**
     * Two-button variant with a positive and a negative button.
     */
    public static void
    displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final DialogInterface.OnCancelListener xOnCancel, final String xPositiveButtonText, final DialogInterface.OnClickListener xPositiveOnClick, final String xNegativeButtonText, final DialogInterface.OnClickListener xNegativeOnClick)
    {
        runOnUiThread(true, new Runnable()
        {            
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder = createAlertDialogBuilder(xActivity, xTitle, xMessage, xOnCancel);
            
                xBuilder.setPositiveButton(xPositiveButtonText, xPositiveOnClick);
                xBuilder.setNegativeButton(xNegativeButtonText, xNegativeOnClick);
                
                showAlertDialog(xBuilder);
            }
        });
    }
        
    /**
     * Untitled message box on the main activity with one OK button that cancels it. It has no
     * cancel listener, so Back cannot close it.
     */
    public static void displayPopupDialog(String xMessage)
    {
        displayAlertDialog(s_xMainActivity, "", xMessage, null, "OK",
                           new DialogInterface.OnClickListener()
                           {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     dismissAlertDialog();
                                 }
                           }
                          );
    }
    
    /**
     * cancel() also fires the dialog's OnCancelListener, which the assert dialog relies on. The
     * field is cleared so that a later call does nothing.
     */
    private static void
    dismissAlertDialog()
    {
        if(s_xAlertDialog != null)
        {
            s_xAlertDialog.cancel();
            s_xAlertDialog = null;
        }
    }

    /**
     * Posts the toast to the UI thread, so it may be called from any thread. iDuration is one of
     * the Toast.LENGTH_ constants.
     */
    public static void
    displayToast(final CharSequence xMessage, final int iDuration)
    {
        runOnUiThread(false, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(s_xMainActivity, xMessage, iDuration).show();
                    }
                });
    }

    /**
     * Resolves the string resource on the calling thread, then shows it for the short duration.
     */
    public static void displayToast(int resId) {
        CharSequence xMessage = s_xMainActivity.getResources().getText(resId);
        
        displayToast(xMessage, Toast.LENGTH_SHORT);
    }

    public static void displayToast(String xMessage) {
        displayToast((CharSequence)xMessage, Toast.LENGTH_SHORT);
    }

    
    public static void displayToast(String xMessage, int iDuration) {
        // The cast selects the CharSequence overload; without it this call would resolve back to
        // this same method.
        displayToast((CharSequence)xMessage, iDuration);
    }
    

    /**
     * Logging wrapper using the tag "Asura". info and warn write only when AsuraLib enables debug
     * output, and errors are always written.
     */
    public static class
    OutputToDebugger
    {
        static public final String szTAG = "Asura";
        
        static public void
        info(String xMsg)
        {
            if(AsuraLib.isDebugOutputEnabled())
            {
                Log.i(szTAG, xMsg);
            }
        }

        static public void
        warn(String xMsg)
        {
            if(AsuraLib.isDebugOutputEnabled())
            {
                Log.w(szTAG, xMsg);
            }
        }
        
        static public void
        error(String xMsg)
        {
            // Always output errors
            if(xMsg == null)
            {
                xMsg = "[NULL]";
            }
            Log.e(szTAG, xMsg);
        }

        static public void
        error(String xMsg, Throwable e)
        {
            // Always output errors
            Log.e(szTAG, xMsg, e);
        }
    }

    /**
     * Values reported by getAssertResponse: 0 when the dialog is cancelled, 1 for Ignore All, 2
     * for Break and 3 for Disable All.
     */
    private static final int s_iAssertResponse_IgnoreOnce = 0;
    private static final int s_iAssertResponse_IgnoreAll = 1;
    private static final int s_iAssertResponse_Retry = 2;
    private static final int s_iAssertResponse_DisableAsserts = 3;
    private static final int s_iAssertResponse_Invalid = 999; 
    
    private static int s_iCurrentAssertResponse = s_iAssertResponse_Invalid;  // 0-3 equivelent to AssertResponse enum value, 999 is unknown response

    /**
     * Logs an assert and queues a dialog for it, then returns at once. The user's choice arrives
     * later in s_iCurrentAssertResponse, which getAssertResponse reads and which stays 999 until a
     * choice is made.
     */
    public static void
    requestAssertResponse(final String xDescription, final String condition, final String szFile, final int iLine, final boolean bAllowDisableAll)
    {
        // Removes every "../", so "../../src/game.cpp" becomes "src/game.cpp".
        final String xFile = szFile.replace("../", "");
        final String xConditionFileAndLine = "Condition: " + condition + "\nFile: " + xFile + "\nLine: " + iLine;
        OutputToDebugger.error("-------------------------------------------------------------------------------");
        OutputToDebugger.error("Assert Fired...");
        OutputToDebugger.error("-------------------------------------------------------------------------------");
        OutputToDebugger.error(xDescription);
        OutputToDebugger.error(xConditionFileAndLine);
        OutputToDebugger.error("-------------------------------------------------------------------------------");

        // Reset before the dialog is queued, so an earlier answer is not mistaken for this one.
        s_iCurrentAssertResponse = s_iAssertResponse_Invalid;

        runOnUiThread(true, new Runnable()
        {            
            @Override
            public void run()
            {                
                final DialogInterface.OnCancelListener xOnCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a cancel that arrives before any answer counts as Ignore Once. Each
                        // button handler sets its answer before dismissAlertDialog calls cancel(),
                        // which fires this listener, so this check stops the button's answer from
                        // being overwritten.
                        if (s_iCurrentAssertResponse == s_iAssertResponse_Invalid)
                        {
                            OutputToDebugger.info("[assertion once]");
                            s_iCurrentAssertResponse = s_iAssertResponse_IgnoreOnce;
                        }
                        dismissAlertDialog();                        
                    }
                };
                
                AlertDialog.Builder xBuilder = createAlertDialogBuilder(s_xMainActivity, xDescription, xConditionFileAndLine, xOnCancel);
                
                // The builder already made the dialog cancellable because xOnCancel is non-null;
                // this sets it again.
                xBuilder.setCancelable(true);
                xBuilder.setNegativeButton("Ignore All",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OutputToDebugger.info("[assertion ignore all]");
                        s_iCurrentAssertResponse = s_iAssertResponse_IgnoreAll;
                        dismissAlertDialog();
                    }
                });
                xBuilder.setNeutralButton("Break", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OutputToDebugger.info("[assertion break]");
                        s_iCurrentAssertResponse = s_iAssertResponse_Retry;
                        dismissAlertDialog();
                    }
                });
                
                // Disable All is offered only when the caller allows it; otherwise the dialog
                // shows only Ignore All and Break.
                if(bAllowDisableAll)
                {
                    xBuilder.setPositiveButton("Disable All", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            OutputToDebugger.info("[assertion disable all]");
                            s_iCurrentAssertResponse = s_iAssertResponse_DisableAsserts;
                            dismissAlertDialog();                        
                        }
                    });
                }                
                showAlertDialog(xBuilder);
            }
        });  
    }
    
    public static int getAssertResponse()
    {
        return s_iCurrentAssertResponse;
    }

    /**
     * Logs the contents of the app's private files folder. When external storage is mounted, it
     * also logs the app's external files folder and an "Asura" folder in public storage.
     */
    static void displayFiles()
    {
        Activity xActivity = getMainActivity();
        displayFiles(xActivity.getFilesDir());
        if(isExternalStorageAvailable())
        {
            displayFiles(xActivity.getExternalFilesDir(null));

            String szExternalPublicAsuraPath = getPublicStoragePath() + "/Asura";
            displayFiles(new File(szExternalPublicAsuraPath));
        }
    }
    
    public static void displayFiles(File xParentFolder)
    {
        displayFiles(xParentFolder, 2);
    }
    /**
     * Walks the tree depth first. Each file is logged as its name, modification time and size in
     * bytes, and each folder as its name followed by its contents indented two more spaces.
     */
    private static void displayFiles(File xParentFolder, int iIndent)
    {
        if (iIndent == 2)    // This is only output at the root level
        {
            OutputToDebugger.info("Displaying files in " + xParentFolder.getPath());
        }
        // listFiles returns null when the path is not a readable directory; that case is logged
        // instead of throwing.
        File xFiles[] = xParentFolder.listFiles();
        if(xFiles == null)
        {
            OutputToDebugger.info("[Folder not found]");
        }
        else
        {
            // "%2s" applied to "" gives two spaces, and each level adds two more.
            String xIndentString = String.format("%" + iIndent + "s", "");
            if(xFiles.length > 0)
            {
                SimpleDateFormat xDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                xDateFormat.setTimeZone(TimeZone.getTimeZone("GMT "));
                for(File xFile : xFiles)
                {
                    if(xFile.isFile())
                    {
                        String xFileDescription = xFile.getName() + " " + xDateFormat.format(new Date(xFile.lastModified())) + " " + xFile.length() + "b";
                        OutputToDebugger.info(xIndentString + xFileDescription);
                    }
                    else
                    {
                        OutputToDebugger.info(xIndentString + xFile.getName());
                        displayFiles(xFile, iIndent + 2);
                    }
                }
            }
            else
            {
                OutputToDebugger.info(xIndentString + "[None]");
            }
        }
    }
        
    public static boolean isChromebook()
    {
        // Checks the package manager for the system feature string this code uses as its
        // Chromebook marker.
        return getAppContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Returns the SHA-256 digest of xInput. If the digest cannot be created or fails, the 32-byte
     * array allocated at the start is returned instead, so the result is 32 bytes long either way.
     */
    public static byte[]
    hashString_SHA256(byte[] xInput)
    {
        byte[] xHashedString = new byte[32];  // Fixed length for SHA-256

        try
        {
            MessageDigest xDigest = MessageDigest.getInstance("SHA-256");
            xDigest.reset();
            xHashedString = xDigest.digest(xInput);
        }
        catch (Exception e)
        { }

        return xHashedString;
    }
    
    /**
     * Only MEDIA_MOUNTED counts, so storage that is read-only or removed gives false.
     */
    public static boolean isExternalStorageAvailable()
    {
        String xExternalStorageState =  Environment.getExternalStorageState();
        return xExternalStorageState.equals(Environment.MEDIA_MOUNTED); 
    }
    public static String getPublicStoragePath() { return Environment.getExternalStorageDirectory().getAbsolutePath(); }
    public static String getExternalStoragePath() { return s_xContext.getExternalFilesDir(null).getAbsolutePath(); }
    public static String getCacheStoragePath() { return s_xContext.getExternalCacheDir().getAbsolutePath(); }

    /**
     * Uses the long-returning StatFs getters added in API 18.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long
    getBytesAvailable_API18(StatFs xStats)
    {
        return xStats.getBlockSizeLong() * xStats.getAvailableBlocksLong();
    }
    
    private static long
    getBytesAvailable_API1(StatFs xStats)
    {
        // Each factor is cast to long before multiplying, which avoids int overflow. For example,
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above the int limit of
        // 2,147,483,647.
        return (long)xStats.getBlockSize() * (long)xStats.getAvailableBlocks();
    }

    /**
     * Returns the free bytes at the given path, choosing the StatFs getters by API level.
     */
    public static long
    getFreeStorageAmount(String szStoragePath)
    {
        StatFs xStats = new StatFs(szStoragePath);

        long liBytesAvailable;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            liBytesAvailable = getBytesAvailable_API18(xStats);
        }
        else
        {
            liBytesAvailable = getBytesAvailable_API1(xStats);
        }
                
        return liBytesAvailable;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long
    getTotalStorageAmount(String szStoragePath)
    {
        // Total size in bytes, computed as block count times block size.
        StatFs xStats = new StatFs(szStoragePath);

        return xStats.getBlockCountLong() * xStats.getBlockSizeLong();                
    }
    

    /**
     * Returns a fresh snapshot of system memory figures from ActivityManager on each call.
     */
    public static ActivityManager.MemoryInfo
    getMemoryInfo()
    {
        ActivityManager xActivityManager = (ActivityManager) s_xContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
        xActivityManager.getMemoryInfo(xMemoryInfo);
        return xMemoryInfo;
    }
    
    /**
     * Total device RAM in bytes, or 0 below Jelly Bean, where MemoryInfo.totalMem is not read.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long
    getTotalMemory()
    {
        long liTotalMemory = 0;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityManager.MemoryInfo xMemoryInfo = getMemoryInfo();
            liTotalMemory = xMemoryInfo.totalMem;
        }
        
        return liTotalMemory;
    }
    
    /**
     * Available memory seen by the first getAvailableMemory call; it is -1 until then.
     */
    private static long s_liInitialFreeMem = -1;
    /**
     * Returns the current available memory in bytes. The first call also records that value as the
     * baseline for getUsedMemory.
     */
    public static long
    getAvailableMemory()
    {
        ActivityManager.MemoryInfo xMemoryInfo = getMemoryInfo();
        long liAvailableMem = xMemoryInfo.availMem;
        if(s_liInitialFreeMem == -1)
        {
            s_liInitialFreeMem = liAvailableMem;
        }
        return liAvailableMem;
    }

    /**
     * Returns the available-memory level at which the system treats memory as low.
     */
    public static long
    getLowMemThreshold()
    {
        ActivityManager.MemoryInfo xMemoryInfo = getMemoryInfo();
        return xMemoryInfo.threshold;
    }

    public static long
    getUsedMemory()
    {
        // Read the available memory first so the initial value is set on the first call
        long liAvailableMem = getAvailableMemory();
        // Baseline minus current. For example, 900MB free at first and 700MB now gives 200MB. The
        // result is negative if more memory is free now than at the first call.
        return (s_liInitialFreeMem - liAvailableMem);
    }
    

    /**
     * Returns 1 for the mobile variants, 2 for Wi-Fi or WiMAX, 3 for Ethernet and 4 for Bluetooth.
     * Returns 0 when there is no connectivity service, nothing is connected, or only unlisted
     * types are connected.
     */
    public static int
    getNetworkConnectionType()
    {
        ConnectivityManager xConnMngr = (ConnectivityManager)s_xMainActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if(xConnMngr != null)
        {
            NetworkInfo[] aNetInfo = xConnMngr.getAllNetworkInfo();
            
            // The first connected network of a known type decides the result
            for (NetworkInfo xInfo : aNetInfo)
            {
                if(xInfo.isConnected())
                {
                    switch (xInfo.getType()) 
                    {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            return 1;
                            
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                            return 2;
                            
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            return 4;
                            
                        case ConnectivityManager.TYPE_ETHERNET:
                            return 3;
                            
                        default:
                            break;
                    }
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Returns one line of the form "<model> running Android ver. <release>" followed by a newline.
     */
    public static String getPhoneDetails()
    {
        String xPhoneDetails = "";
        
        int iSDK = android.os.Build.VERSION.SDK_INT;
        if (iSDK >= Build.VERSION_CODES.BASE)
        {
            xPhoneDetails += getModel() + " running Android ver. " + getVersionNumber() + "\n";
        }      
        
        return xPhoneDetails;
    }

    /**
     * Uses the default locale's currency layout with the currency code from AsuraIAPSystem, so the
     * symbol follows that code while the digit grouping follows the device.
     */
    public static String  
    getCurrencyString(float fMoneyValue)
    {        
        NumberFormat xFormat = NumberFormat.getCurrencyInstance();
        xFormat.setCurrency(AsuraIAPSystem.getCurrencyCode());
        
        return xFormat.format(fMoneyValue);
    }

    /**
     * Reads the ANDROID_ID secure setting through the main activity's content resolver.
     */
    public static String getAndroidID() 
    {
        return Settings.Secure.getString(getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel()
    {
        int iSDK = android.os.Build.VERSION.SDK_INT;
        return (iSDK >= Build.VERSION_CODES.BASE ? android.os.Build.MODEL : "");
    }

    public static String getSerialNo()
    {
        int iSDK = android.os.Build.VERSION.SDK_INT;
        // Build.SERIAL exists from Gingerbread onward; older versions give "".
        return (iSDK >= Build.VERSION_CODES.GINGERBREAD ? android.os.Build.SERIAL : "");
    }
    
    public static String getVersionNumber()
    {
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Returns the part before '@' of the first Google account's name, so a name of the form
     * user@domain gives user. Returns "" when there is no such account or the GET_ACCOUNTS
     * permission is missing.
     */
    public static String getUserName()
    {
        String xName = "";
        try
        {
            AccountManager xAManager = AccountManager.get(Asura.getAppContext());
            Account[] aAccounts = xAManager.getAccountsByType("com.google");
            if(aAccounts.length > 0)
            {
                xName = aAccounts[0].name;
                if(xName.isEmpty()){
                    xName = "";
                }
                else {
                    xName = xName.split("@")[0];
                }
            }
        } catch (SecurityException e) {
            OutputToDebugger.error("Failed to get User name due to missing GET_ACCOUNTS permission");
        }
        return xName;
    }
    
    /**
     * Returns the Wi-Fi MAC address reported by WifiManager, or "" when ACCESS_WIFI_STATE is
     * missing.
     */
    public static String getMACAddress() {
        String xMACAddress = "";
        
        try {
            WifiManager xWifiManager = (WifiManager)Asura.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            xMACAddress = xWifiManager.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            OutputToDebugger.error("Failed to get MAC address due to missing ACCESS_WIFI_STATE permission");
        }
        
        return xMACAddress;
    }
   
    private static void displayPrimaryCPUSet()
    {
        OutputToDebugger.info("Primary CPU Instruction set: " + Build.CPU_ABI);
    }

    private static void displaySecondaryCPUSet()
    {
        OutputToDebugger.info("Secondary CPU Instruction set: " + Build.CPU_ABI2); 
    }
    
    /**
     * Logs the model, OS version, serial, CPU ABIs, processor count, screen metrics and memory.
     * The ABI list comes from SUPPORTED_ABIS from Lollipop onward, and from CPU_ABI and CPU_ABI2
     * before that.
     */
    public static void
    displaySystemInfo()
    {
        int iSDK = android.os.Build.VERSION.SDK_INT;
        if (iSDK >= Build.VERSION_CODES.BASE)
        {
            OutputToDebugger.info(getModel() + " running Android ver. " + getVersionNumber() + " (SDK: " + android.os.Build.VERSION.SDK_INT + ")");
        }
        if(iSDK >= Build.VERSION_CODES.GINGERBREAD)
        {
            OutputToDebugger.info("Serial No: " + getSerialNo()); 
        }
        if(iSDK >= Build.VERSION_CODES.LOLLIPOP)
        {
            OutputToDebugger.info("Supported Instruction sets: ");
            for(String xAbi : Build.SUPPORTED_ABIS)
            {
                OutputToDebugger.info("  " + xAbi);
            }
        }
        else
        {
            if(iSDK >= Build.VERSION_CODES.DONUT)
            {
                displayPrimaryCPUSet();
            }
            if(iSDK >= Build.VERSION_CODES.FROYO)
            {
                displaySecondaryCPUSet();
            }
        }
        int iProcessorCount = java.lang.Runtime.getRuntime().availableProcessors();
        OutputToDebugger.info("Available Processors: " + iProcessorCount);

        DisplayMetrics xDisplay = new DisplayMetrics();
        DecimalFormat xTrimmedOneDP = new DecimalFormat("#.#");
        DecimalFormat xTrimmedTwoDP = new DecimalFormat("#.##");

        s_xMainActivity.getWindowManager().getDefaultDisplay().getMetrics(xDisplay);
        OutputToDebugger.info("Screen Resolution: " + xDisplay.widthPixels + " x " + xDisplay.heightPixels);
        // Physical size is pixels divided by dots per inch, e.g. 1080 pixels at 432 dpi is 2.5
        // inches. The diagonal below is the Pythagorean length of the two sides.
        float fScreenWidthInInches = xDisplay.widthPixels / xDisplay.xdpi;
        float fScreenHeightInInches = xDisplay.heightPixels / xDisplay.ydpi;
        OutputToDebugger.info("Screen Size: " + xTrimmedOneDP.format(Math.sqrt((fScreenWidthInInches * fScreenWidthInInches) + (fScreenHeightInInches * fScreenHeightInInches))) + "\" (" + xTrimmedOneDP.format(fScreenWidthInInches) + "\" x " + xTrimmedOneDP.format(fScreenHeightInInches) + "\")");
        // Only the five densities listed get a name, and others keep DENSITY_UNKNOWN; the full
        // metrics are appended in every case.
        String xDensityDetails = "DENSITY_UNKNOWN";
        switch(xDisplay.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                xDensityDetails = "DENSITY_LOW";
                break;
                
            case DisplayMetrics.DENSITY_MEDIUM:
                xDensityDetails = "DENSITY_MEDIUM";
                break;
                
            case DisplayMetrics.DENSITY_HIGH:
                xDensityDetails = "DENSITY_HIGH";
                break;
                
            case DisplayMetrics.DENSITY_XHIGH:
                xDensityDetails = "DENSITY_XHIGH";
                break;
                
            case DisplayMetrics.DENSITY_TV:
                xDensityDetails = "DENSITY_TV";
                break;
        }
        xDensityDetails += " => " + xDisplay.toString();
        OutputToDebugger.info(xDensityDetails);
        
        // Dividing the long side by the short side in inches makes the ratio the same in either
        // orientation.
        float fLargestDimension = Math.max(fScreenWidthInInches, fScreenHeightInInches);
        float fSmallestDimension = Math.min(fScreenWidthInInches, fScreenHeightInInches);
        double dRatio = fLargestDimension / fSmallestDimension;
        String xAspectRatio = "Aspect Ratio: " + xTrimmedTwoDP.format(dRatio) + ":1";
        // Multiplying by 100 and truncating gives the case key. For example, 1920 x 1080 with
        // equal dpi gives 1.777..., key 177, labelled 16:9. Several keys share one label so that
        // nearby ratios match too; keys that are not listed get no label.
        int iRatio = (int)(dRatio * 100);
        switch(iRatio)
        {
            case 132:   // 4 : 3
            case 133:
                xAspectRatio += " (4:3)";
                break;
                
            case 150:   // 3 : 2
                xAspectRatio += " (15:10)";
                break;
                
            case 160:   // 16 : 10
                xAspectRatio += " (16:10)";
                break;
                
            case 165:   // 15 : 9
            case 166:
            case 167:
                xAspectRatio += " (15:9)";
                break;
                
            case 175:   // 21 : 12
                xAspectRatio += " (7:4)";
                break;

            case 176:   // 16 : 9 landscape
            case 177:
            case 178:
                xAspectRatio += " (16:9)";
                break;
                
            case 185:   // 37 : 20
                xAspectRatio += " (37:20)";
                break;

            case 210:   // 21 : 10
                xAspectRatio += " (21:10)";
                break;
                
            case 220:   // 11 : 5
                xAspectRatio += " (11:5)";
                break;
                
            case 235:   // 47 : 20
                xAspectRatio += " (47:20)";
                break;
                
            case 237:   // 64 : 27
                xAspectRatio += " (64:27)";
                break;
                
            case 259:   // 13 : 5
                xAspectRatio += " (13:5)";
                break;
                
            case 266:   // 24 : 9
            case 267:
                xAspectRatio += " (24:9)";
                break;

            case 276:   // 11 : 4
                xAspectRatio += " (11:4)";
                break;
            
        }
        OutputToDebugger.info(xAspectRatio);
        
        displayMemoryUsage();
    }

    /**
     * Logs whole megabytes, using integer division by 1024 * 1024. Because it calls
     * getAvailableMemory, it may set the getUsedMemory baseline.
     */
    public static void
    displayMemoryUsage()
    {
        OutputToDebugger.info("Total memory = " + (getTotalMemory() / (1024 * 1024)) + "Mb");
        OutputToDebugger.info("Available memory = " + (getAvailableMemory() / (1024 * 1024)) + "Mb (low-memory threshold = " + (getLowMemThreshold() / (1024 * 1024)) + "Mb)");
    }
    
    /**
     * Logical density scale of the default display, e.g. 2.0 on a 320 dpi screen.
     */
    public static float getDisplayDensity()
    {
        DisplayMetrics xDisplayMetrics = new DisplayMetrics(); 
        s_xMainActivity.getWindowManager().getDefaultDisplay().getMetrics(xDisplayMetrics);
        return xDisplayMetrics.density;
    }
    
    /**
     * Passes the offset to the main activity on the UI thread. The main activity must be an
     * AsuraActivity, or the cast throws there.
     */
    public static void
    addOffsetToView(final int iOffsetY)
    {
        s_xMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((AsuraActivity) s_xMainActivity).setOffsetY(iOffsetY);
            }
        });
    }
    
    /**
     * Reports whether any activity in the default category can handle ACTION_VIEW for a file: URI
     * of this path. It does not check that the file exists.
     */
    public static boolean canOpenFile(String filePath) 
    {
        File file = new File(filePath);
        
        // Checks whether any activity can resolve a view request for this file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(file));
        
        PackageManager pm = Asura.getMainActivity().getPackageManager();
        boolean canOpenFile = (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null);
        
        return canOpenFile;
    }
    
    /**
     * Result codes returned by openFile.
     */
    private static final int iFILE_OPENED_OK = 0;
    private static final int iNO_APP = 1;
    private static final int iFILE_NOT_FOUND = 2;
    private static final int iFAILED_TO_OPEN = 3;
    
    /**
     * Opens a file in another app. Returns 2 if the file doesn't exist, 3 if its MIME type is
     * unknown or no activity can be started, and 0 once an activity has been started.
     */
    public static int openFile(String filePath, boolean isSilent) 
    {
        File file = new File(filePath);
        if (!file.exists()) 
        {
            return iFILE_NOT_FOUND;
        }
        
        String extension = "";
        // The extension is whatever follows the last dot, so "/books/tale.epub" gives "epub". With
        // no dot after the first character, it stays "".
        int i = filePath.lastIndexOf('.');
        if (i > 0) 
        {
            extension = filePath.substring(i + 1);
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        if (mimeType == null) 
        {            
            // Fallback MIME types for extensions the MimeTypeMap doesn't know
            switch(extension)
            {
                case "epub":
                {
                    mimeType = "application/epub+zip";
                    break;
                }
                case "pdf":
                {
                    mimeType = "application/pdf";
                    break;
                }
                case "mobi":
                {
                    mimeType = "application/x-mobipocket-ebook";
                    break;
                }
                // Any other unknown extension ends the call with the failure code before a URI is
                // built.
                default:
                {
                    OutputToDebugger.error("Failed to find MIME type for extension " + extension);
                    return iFAILED_TO_OPEN;
                }
            }
        }
        
        // Share the file through the app's FileProvider
        Context context = Asura.getAppContext();
        // The authority is the package name plus ".fileprovider" and must match a provider
        // declared in the manifest. getUriForFile throws IllegalArgumentException when the file
        // lies outside that provider's configured paths, and this method does not catch it.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);        
        
        intent.setDataAndType(uri, mimeType);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, and
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try 
        {
            // Silent mode starts the default handler directly; otherwise a chooser titled "Open
            // File in..." lets the user pick the app.
            if (!isSilent) 
            {
                Intent promptIntent = Intent.createChooser(intent, "Open File in...");
                getMainActivity().startActivity(promptIntent);
            } 
            else 
            {
                getMainActivity().startActivity(intent);
            }
            
        } 
        catch (ActivityNotFoundException e) 
        {
            OutputToDebugger.error("Failed to open activity: " + e.getMessage());
            return iFAILED_TO_OPEN;
        }
        return iFILE_OPENED_OK;
    }
    
    
    static public final int            INVALID_HANDLE = -1;
    static public final int            s_iTEXTPAGE_MENU = 3347807; 
    static public final int            s_iTEXTPAGE_CUTSCENE = 633515914;
    
    /**
     * Declared native, so its body comes from a loaded native library through JNI.
     */
    static native public void          setWebviewActivityMinimised();
}
