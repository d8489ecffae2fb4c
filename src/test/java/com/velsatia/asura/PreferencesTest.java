/*
 * Checks AsuraSharedPreferences under Robolectric: typed values written and read back in the
 * default file and in a named one, and hash ID lists kept as comma-separated text under a single
 * key.
 */
package com.velsatia.asura;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	public void typedValuesRoundTripInEachFile()
	{
		AsuraSharedPreferences.setBooleanValue("b", true);
		AsuraSharedPreferences.setFloatValue("f", 2.5f);
		AsuraSharedPreferences.setIntValue("i", 7);
		AsuraSharedPreferences.setStringValue("s", "text");
		// The three-argument form names a file, so "i" in "Other" is separate from "i" in the
		// default file.
		AsuraSharedPreferences.setIntValue("Other", "i", 8);
		assertTrue(AsuraSharedPreferences.getBooleanValue("b", false));
		assertEquals(2.5f, AsuraSharedPreferences.getFloatValue("f", 0f), 0f);
		assertEquals(7, AsuraSharedPreferences.getIntValue("i", 0));
		assertEquals("text", AsuraSharedPreferences.getStringValue("s", ""));
		assertEquals(8, AsuraSharedPreferences.getIntValue("Other", "i", 0));
		// A key absent from the named file returns the default given.
		assertFalse(AsuraSharedPreferences.getBooleanValue("Other", "b", false));

		AsuraSharedPreferences.remove("i");
		// After remove, the read falls back to the default, here -1.
		assertEquals(-1, AsuraSharedPreferences.getIntValue("i", -1));
	}

	@Test
	public void hashIdListsMatchWholeEntries()
	{
		AsuraSharedPreferences.addHashIDToList("L", new AsuraHashID(123));
		AsuraSharedPreferences.addHashIDToList("L", new AsuraHashID(-5));
		// Entries match whole, so 12 is not found even though "123" starts with it.
		assertFalse(AsuraSharedPreferences.isHashIDInList("L", new AsuraHashID(12)));
		assertTrue(AsuraSharedPreferences.isHashIDInList("L", new AsuraHashID(-5)));

		AsuraSharedPreferences.removeHashIDFromList("L", new AsuraHashID(123));
		// Removing the first entry leaves only "-5", with no stray comma.
		assertEquals("-5", AsuraSharedPreferences.getStringValue("L", ""));

		AsuraSharedPreferences.setStringValue("L", "12,x,7");
		LinkedList<AsuraHashID> xList = AsuraSharedPreferences.getHashIDList("L");
		// The entry "x" is skipped, leaving two IDs, 12 and 7, in stored order.
		assertEquals(2, xList.size());
		assertEquals(new AsuraHashID(7), xList.get(1));
	}
}
