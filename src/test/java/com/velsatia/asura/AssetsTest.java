/*
 * Checks how Asura finds asset files, in the app's own APK by a name whose case and separators may
 * differ and in an external assets package chosen from the app's package name, and that
 * ensureDirectoryExists prepares the folders of a path.
 */
package com.velsatia.asura;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();

	@Test
	public void apkAssetsAreFoundByTheirFixedName()
	{
		// The request uses backslashes and capitals, yet the asset is found; a missing name gives
		// null.
		assertNotNull(Asura.getAssetDescriptor("Data\\Level.PNG"));
		assertNull(Asura.getAssetDescriptor("data\\missing.png"));
	}

	@Test
	public void externalAssetsPackageIsNamedAfterTheCompanySegment()
	{
		Context xApplication = Asura.getAppContext();
		// With no assets package installed there is no external context.
		assertNull(Asura.getExternalAssetsContext());
		assertFalse(Asura.IsUsingExternalAssetsAPK());

		// Three candidates are installed; for a four-segment app name only its first three
		// segments plus ".assets" is chosen, not the full name plus ".assets", while a
		// three-segment name simply gets ".assets" appended.
		for (String xName : new String[] { "com.velsatia.game.assets", "com.velsatia.game.android.assets", "a.b.c.assets" })
		{
			PackageInfo xInfo = new PackageInfo();
			xInfo.packageName = xName;
			shadowOf(xApplication.getPackageManager()).installPackage(xInfo);
		}
		try
		{
			Asura.setContext(new ContextWrapper(xApplication) { @Override public String getPackageName() { return "com.velsatia.game.android"; } });
			assertEquals("com.velsatia.game.assets", Asura.getExternalAssetsContext().getPackageName());
			assertTrue(Asura.IsUsingExternalAssetsAPK());
			Asura.setContext(new ContextWrapper(xApplication) { @Override public String getPackageName() { return "a.b.c"; } });
			assertEquals("a.b.c.assets", Asura.getExternalAssetsContext().getPackageName());
		}
		finally
		{
			// The app context is restored so later tests see the real package name.
			Asura.setContext(xApplication);
		}
	}

	@Test
	public void ensureDirectoryExistsMakesEveryParent()
	{
		File xRoot = Asura.getAppContext().getFilesDir();
		// Only the folders are made; the last segment, c.txt, is taken as a file name and not
		// created.
		Asura.ensureDirectoryExists(xRoot.getPath() + "/a/b/c.txt");
		assertTrue(new File(xRoot, "a/b").isDirectory());
		assertFalse(new File(xRoot, "a/b/c.txt").exists());
	}
}
