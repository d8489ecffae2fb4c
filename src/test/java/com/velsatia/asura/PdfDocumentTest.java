/*
 * Checks the static AsuraPDFDocument front end and its Android document class: the status codes
 * from initialise and open, the rectangles kept for rendering, and the background close of the
 * file descriptor. A document is initialised with a path before open, and only one is held at a
 * time. The @After close releases it, so each test can initialise again.
 */
package com.velsatia.asura;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric's PdfRenderer has no native side, so a real file opens with code 5 and render
 * stops before storeBitmapData; the codes, the areas and the closing thread are checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();

	@After
	public void close()
	{
		AsuraPDFDocument.close();
	}

	/**
	 * PdfRenderer and ParcelFileDescriptor read a real file, not an asset stream, so the bundled
	 * sample is first copied into the app's files directory.
	 */
	private static File samplePdf() throws Exception
	{
		File xFile = new File(Asura.getAppContext().getFilesDir(), "sample.pdf");
		try (InputStream xIn = Asura.getAppContext().getAssets().open("docs/sample.pdf"); FileOutputStream xOut = new FileOutputStream(xFile))
		{
			xIn.transferTo(xOut);
		}
		return xFile;
	}

	@Test
	public void documentsOpenOneAtATimeAndTakeTheirAreas() throws Exception
	{
		// Opening before any initialise gives could-not-open.
		assertEquals(AsuraPDFDocument.uCOULD_NOT_OPEN_FILE, AsuraPDFDocument.open());
		// initialise does not check that the file exists; the missing path is only reported by
		// open, as file-not-found.
		assertEquals(AsuraPDFDocument.uDOCUMENT_OK, AsuraPDFDocument.initialise("/missing.pdf"));
		// A second initialise while a document is held is refused with already-open, and the first
		// path stays in place.
		assertEquals(AsuraPDFDocument.uALREADY_OPEN, AsuraPDFDocument.initialise("/other.pdf"));
		assertEquals(AsuraPDFDocument.uFILE_NOT_FOUND, AsuraPDFDocument.open());
		AsuraPDFDocument.close();

		assertEquals(AsuraPDFDocument.uDOCUMENT_OK, AsuraPDFDocument.initialise(samplePdf().getPath()));
		// The sample exists, yet it still gives could-not-open, because the test renderer has no
		// native side.
		assertEquals(AsuraPDFDocument.uCOULD_NOT_OPEN_FILE, AsuraPDFDocument.open());
		AsuraPDFDocument.setRenderArea(0f, 0f, 0.5f, 0.5f);
		AsuraPDFDocument.setCropBox(1f, 2f, 3f, 4f);
		AsuraPDFDocument.setMediaBox(0f, 0f, 200f, 100f);
		// Reads the private static s_xClass, which holds the current document, to check the
		// rectangles the three setters stored.
		Field xField = AsuraPDFDocument.class.getDeclaredField("s_xClass");
		xField.setAccessible(true);
		AsuraPDFDocument xDocument = (AsuraPDFDocument) xField.get(null);
		assertTrue(xDocument instanceof AsuraPDFDocument_Android);
		// RectF equality compares all four coordinates, so each setter must keep the values in the
		// order given.
		assertEquals(new RectF(0f, 0f, 0.5f, 0.5f), xDocument.m_xRenderArea);
		assertEquals(new RectF(1f, 2f, 3f, 4f), xDocument.m_xCropBox);
		assertEquals(new RectF(0f, 0f, 200f, 100f), xDocument.m_xMediaBox);

		// No renderer: the page cannot open, nothing reaches the engine and the document stays usable.
		AsuraPDFDocument.render(1, 2, 2, false);
		assertFalse(m_xEngine.has("storeBitmapData"));
		assertFalse(((AsuraPDFDocument_Android) xDocument).m_bIsRendering);
	}

	/** A file descriptor that records its close. */
	private static class TrackedDescriptor extends ParcelFileDescriptor
	{
		/**
		 * Volatile because the closing thread sets it while the test thread polls it.
		 */
		volatile boolean m_bClosed = false;
		TrackedDescriptor(File xFile) throws Exception { super(ParcelFileDescriptor.open(xFile, ParcelFileDescriptor.MODE_READ_ONLY)); }
		/**
		 * Records the close without closing the wrapped descriptor.
		 */
		@Override public void close() { m_bClosed = true; }
	}

	@Test
	public void closingThreadLeavesAReopenedFileAlone() throws Exception
	{
		File xFile = samplePdf();
		AsuraPDFDocument_Android xDocument = new AsuraPDFDocument_Android(xFile.getPath());
		TrackedDescriptor xOld = new TrackedDescriptor(xFile);
		xDocument.m_xPdfFileDescriptor = xOld;
		// With rendering marked as running, close_method leaves the descriptor to a thread that
		// waits for rendering to stop.
		xDocument.m_bIsRendering = true;
		xDocument.close_method();
		// As clearCache_method does: the file is opened again while the closing thread waits.
		TrackedDescriptor xNew = new TrackedDescriptor(xFile);
		xDocument.m_xPdfFileDescriptor = xNew;
		xDocument.m_bIsRendering = false;
		// Polls for up to 50 × 20 ms = 1 s for the old descriptor to close, then waits 50 ms more
		// so a wrong close of the new one would also show.
		for (int i = 0; i < 50 && !xOld.m_bClosed; ++i)
		{
			Thread.sleep(20);
		}
		Thread.sleep(50);
		assertTrue(xOld.m_bClosed);
		assertFalse(xNew.m_bClosed);
		// The closing thread must close only the descriptor current when close_method ran, and
		// must not clear the field that now holds the reopened one.
		assertTrue(xDocument.m_xPdfFileDescriptor == xNew);
	}
}
