/*
 * Checks the device and package details Asura reports on Robolectric's default device, the SHA-256
 * and string-array helpers, the logged file listing, and resource lookup by name, including with
 * no context.
 */
package com.velsatia.asura;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	@Rule public RunningActivity m_xMain = new RunningActivity();

	private static boolean logged(String xText)
	{
		// Searches lines logged under the "Asura" tag for a fragment.
		return ShadowLog.getLogsForTag("Asura").stream().anyMatch(x -> x.msg.contains(xText));
	}

	@Test
	public void deviceDetailsOnTheRobolectricDevice()
	{
		Asura.displaySystemInfo();
		assertTrue(logged("Screen Resolution: "));
		assertTrue(Asura.getPhoneDetails().startsWith(Asura.getModel() + " running Android ver. "));
		// Language and country come back as AsuraHashID hashes of the locale codes, not as text.
		assertEquals(new AsuraHashID("en").getHash(), Asura.getLanguageCode());
		assertEquals(new AsuraHashID("US").getHash(), Asura.getCountryCode());
		assertEquals(35, Asura.getOSVersion());
		assertEquals(1f, Asura.getDisplayDensity(), 0f);
		assertFalse(Asura.isTablet());
		assertFalse(Asura.isChromebook());
		assertEquals("1.0", Asura.getPackageVersionName());
		assertEquals(1, Asura.getPackageVersionCode());
		assertEquals("", Asura.getUserName());
		assertTrue(Asura.getFreeStorageAmount(Asura.getAppContext().getFilesDir().getPath()) >= 0);
		// The connection type is only checked to lie in 0 to 4.
		assertTrue(Asura.getNetworkConnectionType() >= 0 && Asura.getNetworkConnectionType() <= 4);
		// These three are only called, to show they run here without throwing.
		Asura.getAndroidID();
		Asura.getMACAddress();
		Asura.getSerialNo();
	}

	@Test
	public void hashesArraysAndFileListings() throws Exception
	{
		byte[] axDigest = Asura.hashString_SHA256("abc".getBytes("UTF-8"));
		// %064x pads the digest to 64 hex digits, so leading zero bytes count in the comparison.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", String.format("%064x", new BigInteger(1, axDigest)));
		// The trailing separator adds no empty element.
		assertArrayEquals(new String[] { "a", "b" }, Asura.unpackMungedStringArray("a;b;"));

		File xFolder = new File(Asura.getAppContext().getFilesDir(), "saves");
		new File(xFolder, "slot1").mkdirs();
		new File(xFolder, "slot1/game.sav").createNewFile();
		Asura.displayFiles(xFolder);
		assertTrue(logged("Displaying files in " + xFolder.getPath()));
		// Each level of the listing is indented two more spaces, and a file's name is followed by
		// a space.
		assertTrue(logged("  slot1"));
		assertTrue(logged("    game.sav "));
		// A folder that does not exist is reported in the log rather than thrown.
		Asura.displayFiles(new File("/nowhere"));
		assertTrue(logged("[Folder not found]"));
	}

	@Test
	public void resourcesByName()
	{
		assertEquals(com.velsatia.app2000ad.R.drawable.icon, AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, "icon"));
		// A missing drawable gives 0 and a missing string "<Not found>"; with no context the
		// lookups give -1 and "".
		assertEquals(0, AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, "no_such_image"));
		assertEquals("Asura", AsuraConfig.getResource_String("app_name"));
		assertEquals("<Not found>", AsuraConfig.getResource_String("no_such_text"));
		Asura.setContext(null);
		try
		{
			assertEquals(-1, AsuraConfig.getResource(AsuraConfig.RTYPE_STRING, "app_name"));
			assertEquals("", AsuraConfig.getResource_String("app_name"));
		}
		finally
		{
			Asura.setContext(m_xMain.get().getApplicationContext());
		}
	}
}
