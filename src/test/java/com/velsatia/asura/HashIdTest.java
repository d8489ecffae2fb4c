/*
 * Checks AsuraHashID: hashing a string, the hex and equality forms of the hash, the unset state,
 * and JNI string round trips.
 */
package com.velsatia.asura;

import com.velsatia.asura.unittests.AsuraJNIUnitTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HashIdTest
{
	@Test
	public void stringsHashThroughTheEngine()
	{
		// 32-bit FNV-1a of "en".
		AsuraHashID xID = new AsuraHashID("en");
		assertEquals(0x411A658A, xID.getHash());
		assertEquals("411a658a", xID.toHexString());
		assertEquals(new AsuraHashID(0x411A658A), xID);
		// Equality accepts another AsuraHashID, an Integer of the same value or that value's
		// decimal string, but not the hashed source text.
		assertTrue(xID.equals(Integer.valueOf(0x411A658A)));
		assertTrue(xID.equals(Integer.toString(0x411A658A)));
		assertFalse(xID.equals("en"));
		assertEquals(xID.getHash(), xID.hashCode());
		assertNotEquals(xID, null);
		assertFalse(xID.isUnset());
		// A null Integer gives an unset ID.
		assertTrue(new AsuraHashID((Integer) null).isUnset());
	}

	@Test
	public void jniStringsRoundTrip()
	{
		assertTrue(AsuraJNIUnitTest.testJavaUTF8String());
		assertTrue(AsuraJNIUnitTest.testJavaUnicodeString());
		assertTrue(AsuraJNIUnitTest.testReturnedNativeJavaString());
	}
}
