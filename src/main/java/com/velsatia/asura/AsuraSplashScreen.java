/*
 * Shows a queued list of splash dialogs one after another, driven from a background thread.
 * Callers queue screens with addToSequence, then startSequence starts a DisplaySequence that posts
 * each dialog to the main activity's UI thread and polls every 100 ms until an accepted touch or
 * the screen's display duration ends it. Touches reach the running sequence through the dialog
 * subclass via the static s_xSequence, and endSequence raises a flag that the polling loop checks.
 * The static sequence and thread fields are set by startSequence and cleared when the thread
 * finishes, which is what isSequenceActive reports.
 */
package com.velsatia.asura;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Displays a sequence of splash screen dialogs.
 */
public class AsuraSplashScreen  {

    /**
     * Screens in insertion order, shown by each startSequence; starting a sequence does not
     * consume them, only clearSequence empties the list.
     */
    private static LinkedList<ScreenInfo>  s_xScreenList = new LinkedList<ScreenInfo>();
    /**
     * Non-null only from startSequence until its thread finishes; volatile because the UI thread
     * reads it when handling touches.
     */
    private static volatile DisplaySequence s_xSequence = null;
    private static volatile Thread         s_xDisplayThread = null;
    /**
     * Minimum time in ms the last screen must show before canSequenceBeEnded turns true, used for
     * screens whose input-disabled duration is -1.
     */
    private static long                    s_liDefaultMinimumDuration = 3000;

    public static boolean isSequenceActive() {
        return (s_xSequence != null);
    }

    /**
     * With no active sequence this reports true; the local copy keeps the null check and the call
     * on one object if the sequence finishes mid-call.
     */
    public static boolean canSequenceBeEnded() {
        DisplaySequence xSequence = s_xSequence;
        return (xSequence != null) ? xSequence.canBeEnded() : true;
    }

    /**
     * This overload stores a display duration of -1, so the screen stays until an accepted touch
     * or the end of the sequence.
     */
    public static void addToSequence(String pszBackgroundImage, int pTextID, int pTextColour, int pDisableInputDuration, boolean bDisplaySpinner) {
        int iImageID = AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, pszBackgroundImage);
        // An image name that resolves to no resource id above zero leaves that screen out of the
        // sequence entirely.
        if (iImageID > 0) {
            s_xScreenList.add(new ScreenInfo(iImageID, pTextID, pTextColour, pDisableInputDuration, -1, bDisplaySpinner));
        }
    }

    public static void addToSequence(String pszBackgroundImage, int pTextID, int pTextColour, int pDisableInputDuration, int pDisplayDuration, boolean bDisplaySpinner) {
        int iImageID = AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, pszBackgroundImage);
        if (iImageID > 0) {
            s_xScreenList.add(new ScreenInfo(iImageID, pTextID, pTextColour, pDisableInputDuration, pDisplayDuration, bDisplaySpinner));
        }
    }

    /**
     * Ends any running sequence and drops all queued screens, so the next startSequence shows
     * nothing until screens are added again.
     */
    public static void clearSequence() {
        if (AsuraSplashScreen.isSequenceActive()) {
            AsuraSplashScreen.endSequence();
        }
        s_xScreenList.clear();
    }

    /**
     * The display thread reads this value for each screen as it comes up, so a change affects
     * screens shown after the call.
     */
    public static void setDefaultMinimumDuration(int iDuration) {
        s_liDefaultMinimumDuration = iDuration;
    }

    // Display splash images in sequence.
    public static void startSequence() {
        if (AsuraSplashScreen.isSequenceActive()) {
            Thread xOldThread = s_xDisplayThread;
            AsuraSplashScreen.endSequence();
            // Wait until the current sequence's thread has ended, so that it cannot clear the new
            // sequence. It needs no UI thread to end, and notices the end within one sleep tick.
            while (xOldThread != null && xOldThread.isAlive()) {
            }
        }
        // The sequence is published before its thread starts, so isSequenceActive and touch
        // handling see it at once.
        s_xSequence = new DisplaySequence();
        s_xDisplayThread = new Thread(s_xSequence);
        s_xDisplayThread.start();
    }

    /**
     * Does not block: the display thread sees the flag within one polling tick of about 100 ms,
     * closes the dialog and finishes.
     */
    public static void endSequence() {
        DisplaySequence xSequence = s_xSequence;
        if (xSequence != null) {
            xSequence.forceEnd();
        }
    }

    /**
     * Called by the display thread right after it posts the final dismissal, so isSequenceActive
     * can report false slightly before the last dialog is gone.
     */
    private static void onSequenceFinished() {
        s_xSequence = null;
        s_xDisplayThread = null;
    }

    /**
     * One screen of the sequence; the durations are in milliseconds, -1 where unset.
     */
    private static class ScreenInfo {
        final int     m_iImageResourceID;
        final int     m_iTextID;
        final int     m_iTextColour;
        /**
         * Also the last screen's minimum time for canSequenceBeEnded; a negative value means
         * touches are never accepted on this screen.
         */
        final long    m_liInputDisabledDuration;
        final long    m_liDisplayDuration;
        final boolean m_bDisplaySpinner;

        ScreenInfo(int iImageResourceID, int iTextID, int iTextColour, int iInputDisabledDuration, int iDisplayDuration, boolean bDisplaySpinner) {
            m_iImageResourceID = iImageResourceID;
            m_iTextID = iTextID;
            m_iTextColour = iTextColour;
            m_liInputDisabledDuration = iInputDisabledDuration;
            m_liDisplayDuration = iDisplayDuration;
            m_bDisplaySpinner = bDisplaySpinner;
        }
    }


    private static class DisplaySequence implements Runnable {

        /**
         * Written on the UI thread by displayDialog and read on the display thread, hence volatile
         * like the other state shared by both threads.
         */
        private volatile Dialog   m_xSplashDialog = null;
        private volatile boolean  m_bCanBeEnded = false;
        private volatile boolean  m_bForceEnd = false;
        private volatile long     m_liCurrentTimer = 0;
        private volatile boolean  m_bTouchDetected = false;

        ScreenInfo m_xCurrentScreen = null;

        // Splash dialog that forwards touch input to the active sequence.
        class AsuraSplashDialog extends Dialog {

            public AsuraSplashDialog(Context context, int theme) {
                super(context, theme);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Goes through the static field rather than the enclosing instance, so a touch
                // while no sequence is active is dropped; returning false leaves the event
                // unconsumed.
                DisplaySequence xSequence = AsuraSplashScreen.s_xSequence;
                if (xSequence != null) {
                    xSequence.onTouchInput();
                }
                return false;
            }
        }

        /**
         * Nulling the field makes isDialogActive false whether or not a dialog was showing.
         */
        private void closeCurrentDialog() {
            if (m_xSplashDialog != null) {
                m_xSplashDialog.dismiss();
            }
            m_xSplashDialog = null;
        }

        private void displayDialog(final ScreenInfo xScreen) {
            // Only posts the work: the caller returns at once, so the screen's timer starts before
            // the dialog actually appears.
            Asura.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (m_xSplashDialog != null) {
                        closeCurrentDialog();
                    }

                    try {
                        // Style, layout and view ids are looked up by name at runtime; a missing
                        // view is skipped, and an exception is logged, leaving that screen without
                        // a shown dialog while its timer still runs.
                        m_xSplashDialog = new AsuraSplashDialog(Asura.getMainActivity(), AsuraConfig.getResource(AsuraConfig.RTYPE_STYLE, "splash_dialog"));
                        m_xSplashDialog.setContentView(AsuraConfig.getResource(AsuraConfig.RTYPE_LAYOUT, "splash_dialog"));
                        m_xSplashDialog.setCancelable(false);
                        m_xSplashDialog.setCanceledOnTouchOutside(false);

                        // Set the splash image for this dialog.
                        ImageView image = (ImageView) m_xSplashDialog.findViewById(AsuraConfig.getResource(AsuraConfig.RTYPE_ID, "splash_image"));
                        if (image != null) {
                            image.setImageResource(xScreen.m_iImageResourceID);
                        }

                        // Set the message text underneath the dialog.
                        TextView text = (TextView) m_xSplashDialog.findViewById(AsuraConfig.getResource(AsuraConfig.RTYPE_ID, "splash_message"));
                        if (text != null) {
                            String xMessage = "";
                            // A text id of 0 means no message, so the text view is set to an empty
                            // string.
                            if (xScreen.m_iTextID != 0) {
                                xMessage = AsuraLib.getLocalisedString(Asura.s_iTEXTPAGE_MENU, xScreen.m_iTextID);
                            }
                            text.setText(xMessage);
                            text.setTextColor(xScreen.m_iTextColour);
                        }

                        // Set whether or not to display the spinner on this dialog.
                        View xSpinner = m_xSplashDialog.findViewById(AsuraConfig.getResource(AsuraConfig.RTYPE_ID, "splash_spinner"));
                        // INVISIBLE, unlike GONE, keeps the spinner's space in the layout, so the
                        // image and text keep their positions between screens with and without it.
                        if (xSpinner != null)
                            xSpinner.setVisibility(xScreen.m_bDisplaySpinner ? View.VISIBLE : View.INVISIBLE);

                        // Show the dialog.
                        if (m_xSplashDialog != null) {
                            m_xSplashDialog.show();
                        }
                    } catch (Exception e) {
                        Asura.OutputToDebugger.error(" Exception when trying to display splash dialog " + e);
                    }
                }
            });
        }

        public DisplaySequence()  {

        }

        public void run() {
            // Display all of the screens in the sequence.
            Iterator<ScreenInfo> xScreens = s_xScreenList.iterator();
            while (xScreens.hasNext() && (m_bForceEnd == false)) {

                m_xCurrentScreen = xScreens.next();

                if (isDialogActive()) {
                    closeCurrentDialog();
                }
                displayDialog(m_xCurrentScreen);

                long liInitialTimer = SystemClock.elapsedRealtime();
                // A screen whose input-disabled duration is -1 falls back to the default, e.g.
                // 3000 ms unless setDefaultMinimumDuration changed it.
                long liSequenceMinimumDuration = (m_xCurrentScreen.m_liInputDisabledDuration == -1) ? s_liDefaultMinimumDuration : m_xCurrentScreen.m_liInputDisabledDuration;
                boolean bDisplayEnded = false;
                // Reset for each screen so that a touch or the elapsed time from the previous
                // screen cannot end this one immediately.
                m_liCurrentTimer = 0;
                m_bTouchDetected = false;
                while ((bDisplayEnded == false) && (m_bForceEnd == false))
                {
                    try {
                        // Sleeps 100 ms, or only the time left when a display duration is set: a
                        // 250 ms screen at 200 ms elapsed sleeps 50 ms, and at 250 ms or more it
                        // does not sleep, so the end is not overshot by a whole tick.
                        long liSleepTime = 100;
                        if (m_xCurrentScreen.m_liDisplayDuration != -1) {
                            long liTimeLeft = m_xCurrentScreen.m_liDisplayDuration - m_liCurrentTimer;
                            liSleepTime = Math.min(100, liTimeLeft);
                        }
                        if (liSleepTime > 0) {
                            Thread.sleep(liSleepTime);
                        }
                    }
                    catch (InterruptedException e) {
                    }

                    // Elapsed time comes from elapsedRealtime rather than summed sleep lengths, so
                    // interrupted or late sleeps do not skew it.
                    m_liCurrentTimer = SystemClock.elapsedRealtime() - liInitialTimer;

                    // A touch or the end of the display duration ends this screen.
                    bDisplayEnded = (m_bTouchDetected || (m_xCurrentScreen.m_liDisplayDuration != -1) && (m_liCurrentTimer >= m_xCurrentScreen.m_liDisplayDuration));

                    // Has minimum display duration for last screen expired?
                    if ((m_bCanBeEnded == false) && xScreens.hasNext() == false && (m_liCurrentTimer >= liSequenceMinimumDuration)) {
                        // Once set it stays true for the rest of the sequence, however long the
                        // last screen keeps showing.
                        m_bCanBeEnded = true;
                    }
                }
            }

            // Remove the active dialog one last time, on the UI thread, so that a dialog still
            // posted there is closed too.
            Asura.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    closeCurrentDialog();
                }
            });

            onSequenceFinished();
        }


        public boolean canBeEnded() {
            return m_bCanBeEnded;
        }

        public boolean isDialogActive() {
            return (m_xSplashDialog != null);
        }

        public boolean onTouchInput() {
            // Reads the timer as last stored by the display thread, which lags real time by up to
            // one tick; with a 1000 ms input-disabled duration, a touch is ignored until that
            // stored value reaches 1000.
            long liTimeOnScreen = m_liCurrentTimer;
            if (m_xCurrentScreen.m_liInputDisabledDuration >= 0
                    && liTimeOnScreen >= m_xCurrentScreen.m_liInputDisabledDuration) {
                m_bTouchDetected = true;
                return true;
            }
            return false;
        }

        public void forceEnd() {
            m_bForceEnd = true;
        }
    }

}
