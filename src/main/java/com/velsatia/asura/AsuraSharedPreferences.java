/*
 * Reads and writes typed values in Android SharedPreferences files, using the file named by
 * szDEFAULT_FILE when no file is given. Each setter commits on the calling thread before
 * returning. Lists of AsuraHashID are kept as one comma-separated string under a key:
 * setHashIDList and addHashIDToList build it from each ID's toString, and getHashIDList and
 * isHashIDInList split it back, parsing entries as integers. The add, remove and contains methods
 * are synchronized on the class, so those three never interleave their reads and writes of a list.
 */
package com.velsatia.asura;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Handle saving of user preferences.
 */
public class AsuraSharedPreferences {

    private static final boolean s_bEnableDebugLogging = false;

    private static final String szDEFAULT_FILE          = "Asura";
    private static final String xHASH_ID_LIST_SEPARATOR = ",";

    /**
     * The two-argument getters and setters pass szDEFAULT_FILE to their file-taking overloads, so
     * keys given without a file all share one preferences file.
     */
    public static boolean getBooleanValue(String pKey, boolean pDefault) {
        return getBooleanValue(szDEFAULT_FILE, pKey, pDefault);
    }

    public static boolean getBooleanValue(String pFile, String pKey, boolean pDefault) {
        // getBoolean returns pDefault when the key is absent without writing it back; a key stored
        // under another type makes the call throw ClassCastException instead of returning the
        // default.
        boolean lValue = getSettings(pFile).getBoolean(pKey, pDefault);
        info("Getting bool value '" + ((lValue) ? "true" : "false") + "' for key '" + pKey + "'");
        return lValue;
    }

    public static void setBooleanValue(String pKey, boolean pValue) {
        setBooleanValue(szDEFAULT_FILE, pKey, pValue);
    }

    public static void setBooleanValue(String pFile, String pKey, boolean pValue) {
        // commit writes synchronously, so the new value is persisted before this method returns.
        SharedPreferences.Editor lEditor = getSettings(pFile).edit();
        lEditor.putBoolean(pKey, pValue);
        lEditor.commit();
        info("Set bool value '" + ((pValue) ? "true" : "false") + "' for key '" + pKey + "'");
    }

    public static float getFloatValue(String pKey, float pDefault) {
        return getFloatValue(szDEFAULT_FILE, pKey, pDefault);
    }

    public static float getFloatValue(String pFile, String pKey, float pDefault) {
        float lValue = getSettings(pFile).getFloat(pKey, pDefault);
        info("Getting value '" + lValue + "' for key '" + pKey + "'");
        return lValue;
    }

    public static void setFloatValue(String pKey, float pValue) {
        setFloatValue(szDEFAULT_FILE, pKey, pValue);
    }

    public static void setFloatValue(String pFile, String pKey, float pValue) {
        SharedPreferences.Editor lEditor = getSettings(pFile).edit();
        lEditor.putFloat(pKey, pValue);
        lEditor.commit();
        info("Set float value '" + pValue + "' for key '" + pKey + "'");
    }

    public static int getIntValue(String pKey, int pDefault) {
        return getIntValue(szDEFAULT_FILE, pKey, pDefault);
    }

    public static int getIntValue(String pFile, String pKey, int pDefault) {
        int lValue = getSettings(pFile).getInt(pKey, pDefault);
        info("Getting int value '" + lValue + "' for key '" + pKey + "'");
        return lValue;
    }

    public static void setIntValue(String pKey, int pValue) {
        setIntValue(szDEFAULT_FILE, pKey, pValue);
    }

    public static void setIntValue(String pFile, String pKey, int pValue) {
        SharedPreferences.Editor lEditor = getSettings(pFile).edit();
        lEditor.putInt(pKey, pValue);
        lEditor.commit();
        info("Set int value '" + pValue + "' for key '" + pKey + "'");
    }

    public static String getStringValue(String pKey, String pDefault) {
        String lValue = getStringValue(szDEFAULT_FILE, pKey, pDefault);
        info("Getting string value '" + lValue + "' for key '" + pKey + "'");
        return lValue;
    }

    /**
     * Returns pDefault, which may be null, when the key is missing.
     */
    public static String getStringValue(String pFile, String pKey, String pDefault) {
        return getSettings(pFile).getString(pKey, pDefault);
    }

    public static void setStringValue(String pKey, String pValue) {
        setStringValue(szDEFAULT_FILE, pKey, pValue);
    }

    public static void setStringValue(String pFile, String pKey, String pValue) {
        SharedPreferences.Editor lEditor = getSettings(pFile).edit();
        lEditor.putString(pKey, pValue);
        lEditor.commit();
        info("Set string value '" + pValue + "' for key '" + pKey + "'");
    }

    public static void setHashIDList(String pKey, LinkedList<AsuraHashID> pList)
    {
        // Joins each ID's toString with commas: IDs printing as 12 and 34 give "12,34", and an
        // empty list stores an empty string, which getHashIDList reads back as an empty list.
        String lHashListString = "";
        boolean isFirst = true;
        for (AsuraHashID lID : pList) {
            if (isFirst != true) {
                lHashListString += xHASH_ID_LIST_SEPARATOR;
            }
            lHashListString += lID.toString();
            isFirst = false;
        }

        info("  Writing list " + displayHashIDList(lHashListString) + " to " + pKey);
        setStringValue(pKey, lHashListString);
    }

    public synchronized static void addHashIDToList(String pKey, AsuraHashID pHashID) {
        // Appends without checking for duplicates, so adding the same ID twice stores it twice; an
        // empty or missing list gets no leading comma, e.g. "" plus an ID printing as 7 gives "7",
        // then adding 9 gives "7,9".
        String lHashListString = getStringValue(pKey, "");
        info("  Adding id 0x" + pHashID.toHexString() + " to " + displayHashIDList(lHashListString));
        if (lHashListString.isEmpty() == false) {
            lHashListString += xHASH_ID_LIST_SEPARATOR;
        }
        lHashListString += pHashID.toString();

        info("  Writing list " + displayHashIDList(lHashListString) + " to " + pKey);
        setStringValue(pKey, lHashListString);
    }

    public synchronized static void removeHashIDFromList(String pKey, AsuraHashID pHashID) {
        // Goes through getHashIDList, so entries that fail integer parsing are dropped when the
        // list is rewritten; LinkedList.remove takes out only the first equal entry, so each call
        // removes one copy of a duplicated ID.
        LinkedList<AsuraHashID> lHashList = getHashIDList(pKey);

        if (lHashList.remove(pHashID) == true) {
            info("  Removed item 0x" + pHashID.toHexString() + " from list.");
            setHashIDList(pKey, lHashList);
        }
        else {
            // Nothing is written when the ID is not present.
            info("  Failed to remove item 0x" + pHashID.toHexString() + " from list.");
        }
    }

    public synchronized static boolean isHashIDInList(String pKey, AsuraHashID pHashID)
    {
        String lHashListString = getStringValue(pKey, "");
        // Matches whole entries only: in "12,34" an ID printing as 1 is not found, even though the
        // string contains that digit.
        boolean lbIsInList = Arrays.asList(lHashListString.split(xHASH_ID_LIST_SEPARATOR)).contains(pHashID.toString());
        info("Checking list " + pKey + ": " + displayHashIDList(lHashListString) + " for item 0x" + pHashID.toHexString() + " [" + ((lbIsInList) ? "Found" : "Not Found") + "]");
        return lbIsInList;
    }

    public static LinkedList<AsuraHashID> getHashIDList(String pKey)
    {
        LinkedList<AsuraHashID> lList = new LinkedList<AsuraHashID>();

        String lHashListString = getStringValue(pKey, "");
        if (lHashListString.isEmpty() == false)
        {
            info("Retrieved list " + displayHashIDList(lHashListString) + " for key " + pKey);

            // split drops trailing empty strings, so a trailing comma adds no entry, while an
            // empty entry between two commas fails parseInt and is skipped.
            String[] lHashStringArray = lHashListString.split(xHASH_ID_LIST_SEPARATOR);
            LinkedList<String> lHashStringList = new LinkedList<String>(Arrays.asList(lHashStringArray));

            info("  Got " + lHashStringList.size() + " items.");
            for (String lHashString : lHashStringList) {
                try
                {
                    // Entries are parsed as decimal ints; one that is not numeric or exceeds int
                    // range logs a warning and is skipped while the remaining entries still load.
                    AsuraHashID lID = new AsuraHashID(Integer.parseInt(lHashString));
                    info("    Adding " + ((lHashString != null) ? lHashString : "[NULL]") + " = 0x" + lID.toHexString());
                    lList.add(lID);
                }
                catch (NumberFormatException e)
                {
                    Asura.OutputToDebugger.warn("Purchase hash not in integer format!");
                }
            }
        }
        return lList;
    }

    /**
     * Deletes the key, so later getters on it return their defaults.
     */
    public static void remove(String pKey) {
        remove(szDEFAULT_FILE, pKey);
    }

    public static void remove(String pFile, String pKey) {
        SharedPreferences.Editor lEditor = getSettings(pFile).edit();
        lEditor.remove(pKey);
        lEditor.commit();
    }

    private static SharedPreferences getSettings(String pFile) {
        // MODE_PRIVATE keeps each named file private to this app; Asura.getAppContext must already
        // return a context when any method here runs.
        return Asura.getAppContext().getSharedPreferences(pFile, Context.MODE_PRIVATE);
    }

    public static String displayHashIDList(String pList) {
        String lReturnStr = "[";

        return lReturnStr;
    }

    static void info(String pMessage) {
    }

}
