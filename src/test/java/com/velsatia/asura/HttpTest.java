/*
 * Runs AsuraHttp against an HttpServer started for each test, whose routes serve a fixed 5000-byte
 * body, honour or ignore a Range header, gzip it, echo the request body or trickle a large reply.
 * Requests run in the background, so waitFor polls isFinished before status, size, progress and
 * the bytes in the Java buffer or a file are checked. Statuses seen are 0 on success, 1 while
 * running, -2 when no connection is made and -6 after cancel. With a handle, results appear as
 * engine calls in the captured output.
 */
package com.velsatia.asura;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AsuraHttp against a local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	/**
	 * The time in the fixed Last-Modified header that reply() sends, in milliseconds.
	 */
	private static final long LAST_MODIFIED = 1700000000000L;
	private static final byte[] BODY = new byte[5000];
	static
	{
		// Byte i is i % 251, so a byte written at a wrong offset differs from the expected one
		// unless the shift is a multiple of 251.
		for (int i = 0; i < BODY.length; ++i) BODY[i] = (byte) (i % 251);
	}

	@Rule public EngineOutput m_xEngine = new EngineOutput();
	private HttpServer m_xServer;
	private String m_xBase;
	/**
	 * Written by server threads and read by the test thread, hence volatile; null when the last
	 * /data request had no Range header.
	 */
	private volatile String m_xLastRange;

	private static void reply(HttpExchange xExchange, int iCode, byte[] axBody) throws java.io.IOException
	{
		xExchange.getResponseHeaders().set("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
		// For HttpServer a length of -1 means no body while 0 would mean a chunked one, so an
		// empty reply is sent as -1.
		xExchange.sendResponseHeaders(iCode, axBody.length == 0 ? -1 : axBody.length);
		try (OutputStream xOut = xExchange.getResponseBody()) { xOut.write(axBody); }
	}

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, read back into m_xBase after start; the cached
		// pool gives each exchange its own thread, so /slow does not hold up other requests.
		m_xServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_xServer.setExecutor(Executors.newCachedThreadPool());
		m_xServer.createContext("/data", xExchange -> {
			m_xLastRange = xExchange.getRequestHeaders().getFirst("Range");
			// Every non-digit is stripped from the Range header: "bytes=2000-" gives 2000 and the
			// rest of BODY from there goes out with 206; no header gives 0 and the whole body with
			// 200.
			int iFrom = (m_xLastRange == null) ? 0 : Integer.parseInt(m_xLastRange.replaceAll("\\D", ""));
			reply(xExchange, iFrom == 0 ? 200 : 206, Arrays.copyOfRange(BODY, iFrom, BODY.length));
		});
		m_xServer.createContext("/gzip", xExchange -> {
			ByteArrayOutputStream xZipped = new ByteArrayOutputStream();
			try (GZIPOutputStream xZip = new GZIPOutputStream(xZipped)) { xZip.write(BODY); }
			xExchange.getResponseHeaders().set("Content-Encoding", "gzip");
			reply(xExchange, 200, xZipped.toByteArray());
		});
		m_xServer.createContext("/whole", xExchange -> reply(xExchange, 200, BODY));
		m_xServer.createContext("/echo", xExchange -> reply(xExchange, 200, xExchange.getRequestBody().readAllBytes()));
		// 1 KiB every 50 ms, at most 100 KiB, until the client goes.
		m_xServer.createContext("/slow", xExchange -> {
			// The 100 KiB length is declared up front, so progress can lie between 0 and 1 while
			// the body trickles in; the ignored exception is a write failing after the client has
			// gone.
			xExchange.sendResponseHeaders(200, 100 * 1024);
			try (OutputStream xOut = xExchange.getResponseBody())
			{
				for (int i = 0; i < 100; ++i)
				{
					xOut.write(new byte[1024]);
					xOut.flush();
					Thread.sleep(50);
				}
			}
			catch (Exception e) { }
		});
		m_xServer.start();
		m_xBase = "http://127.0.0.1:" + m_xServer.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		m_xServer.stop(0);
	}

	private static void waitFor(AsuraHttp xHttp) throws InterruptedException
	{
		// Polls every 20 ms for at most 250 rounds, about 5 seconds, before asserting.
		for (int i = 0; i < 250 && !xHttp.isFinished(); ++i)
		{
			Thread.sleep(20);
		}
		assertTrue(xHttp.isFinished());
	}

	/** AsuraHttp lower-cases file paths (Asura.fixFilename), so files go in a lower-case folder. */
	private File file(String xName) throws java.io.IOException
	{
		return new File(Files.createTempDirectory("asura").toFile(), xName);
	}

	@Test
	public void getIntoTheJavaBuffer() throws Exception
	{
		AsuraHttp xHttp = new AsuraHttp();
		xHttp.get(m_xBase + "/data", 2000, false);
		waitFor(xHttp);
		// The data size is the body length, but the buffer may be longer, so only its first
		// BODY.length bytes are compared.
		assertEquals(0, xHttp.getStatus());
		assertEquals(BODY.length, xHttp.getDataSize());
		assertEquals(1f, xHttp.getPercentComplete(), 0f);
		assertArrayEquals(BODY, Arrays.copyOf(xHttp.getResponseData(), BODY.length));

		AsuraHttp xZipped = new AsuraHttp();
		xZipped.get(m_xBase + "/gzip", 2000, false);
		waitFor(xZipped);
		// A gzip-encoded reply is kept decompressed.
		assertArrayEquals(BODY, Arrays.copyOf(xZipped.getResponseData(), BODY.length));
	}

	@Test
	public void getIntoAFileAndResumeIt() throws Exception
	{
		File xFile = file("downloads/data.bin");
		xFile.getParentFile().mkdirs();
		AsuraHttp xHttp = new AsuraHttp();
		xHttp.get(m_xBase + "/data", xFile.getPath(), 2000, false);
		waitFor(xHttp);
		assertArrayEquals(BODY, Files.readAllBytes(xFile.toPath()));
		// Without resume no Range header is sent.
		assertNull(m_xLastRange);

		File xUnzipped = file("zipped.json");
		AsuraHttp xZipped = new AsuraHttp();
		xZipped.get(m_xBase + "/gzip", xUnzipped.getPath(), 2000, false);
		waitFor(xZipped);
		assertArrayEquals(BODY, Files.readAllBytes(xUnzipped.toPath()));

		// The file is cut to 2000 bytes, so resuming asks for "bytes=2000-" and appends the
		// remaining 3000 to complete it.
		try (RandomAccessFile xPart = new RandomAccessFile(xFile, "rw")) { xPart.setLength(2000); }
		AsuraHttp xResume = new AsuraHttp();
		xResume.get(m_xBase + "/data", xFile.getPath(), 2000, true);
		waitFor(xResume);
		assertEquals("bytes=2000-", m_xLastRange);
		assertEquals(0, xResume.getStatus());
		assertArrayEquals(BODY, Files.readAllBytes(xFile.toPath()));

		// A server that ignores the Range header sends the whole file, which replaces the part.
		try (RandomAccessFile xPart = new RandomAccessFile(xFile, "rw")) { xPart.setLength(2000); }
		AsuraHttp xWhole = new AsuraHttp();
		// /whole ignores Range and answers 200 with all 5000 bytes, so the file must hold exactly
		// BODY, not 2000 + 5000 bytes.
		xWhole.get(m_xBase + "/whole", xFile.getPath(), 2000, true);
		waitFor(xWhole);
		assertEquals(BODY.length, xWhole.getDataSize());
		assertArrayEquals(BODY, Files.readAllBytes(xFile.toPath()));
	}

	@Test
	public void postStoresTheResponseOnlyWhenAsked() throws Exception
	{
		byte[] axSent = "name=asura".getBytes("UTF-8");
		AsuraHttp xStored = new AsuraHttp();
		xStored.post(m_xBase + "/echo", "application/x-www-form-urlencoded", axSent, true, 2000);
		waitFor(xStored);
		assertEquals(axSent.length, xStored.getBytesUploaded());
		assertArrayEquals(axSent, Arrays.copyOf(xStored.getResponseData(), axSent.length));

		AsuraHttp xNotStored = new AsuraHttp();
		// The three-argument post keeps no response: status 0, yet no data and size 0.
		xNotStored.post(m_xBase + "/echo", "text/plain", axSent);
		waitFor(xNotStored);
		assertEquals(0, xNotStored.getStatus());
		assertNull(xNotStored.getResponseData());
		assertEquals(0, xNotStored.getDataSize());

		File xFile = file("posted.txt");
		AsuraHttp xToFile = new AsuraHttp();
		xToFile.post(m_xBase + "/echo", "text/plain", axSent, xFile.getPath(), 2000, false);
		waitFor(xToFile);
		assertArrayEquals(axSent, Files.readAllBytes(xFile.toPath()));
	}

	@Test
	public void unreachableAndMalformedUrlsFailToConnect() throws Exception
	{
		// A port where nothing listens and a string that is not a URL both end in status -2 with
		// the error flag set.
		for (String xURL : new String[] { "http://127.0.0.1:1/data", "not a url" })
		{
			AsuraHttp xHttp = new AsuraHttp();
			xHttp.get(xURL, 2000, false);
			waitFor(xHttp);
			assertEquals(-2, xHttp.getStatus());
			assertTrue(xHttp.hasErrorOccurred());
		}
	}

	@Test
	public void cancelStopsAFileDownloadAndDeletesItOnlyWhenForced() throws Exception
	{
		for (boolean bDelete : new boolean[] { true, false })
		{
			File xFile = file("slow.bin");
			AsuraHttp xHttp = new AsuraHttp();
			xHttp.get(m_xBase + "/slow", xFile.getPath(), 5000, false);
			// Waits, at most about 5 seconds, until some data has arrived; status 1 means still
			// running and the fraction is strictly between 0 and 1.
			for (int i = 0; i < 250 && xHttp.getBytesDownloaded() == 0; ++i)
			{
				Thread.sleep(20);
			}
			assertEquals(1, xHttp.getStatus());
			float fDone = xHttp.getPercentComplete();
			assertTrue(fDone > 0f && fDone < 1f);
			xHttp.cancel(bDelete);
			waitFor(xHttp);
			// Cancel ends in status -6; the partial file is removed only when cancel is given
			// true.
			assertEquals(-6, xHttp.getStatus());
			assertEquals(!bDelete, xFile.exists());
		}
	}

	@Test
	public void lastModifiedComesFromTheHeaders()
	{
		assertEquals(LAST_MODIFIED, new AsuraHttp().getLastModifiedTime(m_xBase + "/data"));
		// An unreachable server gives 0, and with handle 9 the engine is still told the task
		// completed.
		assertEquals(0, new AsuraHttp(9).getLastModifiedTime("http://127.0.0.1:1/"));
		assertTrue(m_xEngine.has("onTaskCompleted_nv(9)"));
	}

	@Test
	public void withAHandleTheResultsGoToTheEngine() throws Exception
	{
		// 104 and 105 are the bytes of "hi", passed with their count 2, followed by the response
		// code and text, the buffer close and completion.
		AsuraHttp xHttp = new AsuraHttp(7);
		xHttp.post(m_xBase + "/echo", "text/plain", "hi".getBytes("UTF-8"), true, 2000);
		waitFor(xHttp);
		assertTrue(m_xEngine.has("bufferResponseData(7, [104, 105], 2)"));
		assertTrue(m_xEngine.has("setResponseCode(7, 200, \"OK\")"));
		assertTrue(m_xEngine.has("closeBuffer(7)"));
		assertTrue(m_xEngine.has("onTaskCompleted_nv(7)"));
		// The header text depends on the platform's HttpURLConnection; here it is the JDK's.
		assertTrue(m_xEngine.has("setHeaderData(7, "));

		// A second request on the same object reports its own code.
		xHttp.get(m_xBase + "/missing", 2000, false);
		waitFor(xHttp);
		// /missing has no context on the server, which answers 404.
		m_xEngine.expect("setResponseCode(7, 404, \"Not Found\")");
	}
}
