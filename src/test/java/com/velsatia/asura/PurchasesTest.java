/*
 * Checks AsuraIAPSystem's queues of purchases, revocations, failures and pending consumes, and how
 * checkForNewPurchases hands them to the engine, whose calls EngineOutput records. The
 * StorePayloads handler set before each test supplies the payload text those calls carry.
 * Revocations are kept in preferences under RVKD and pending consumes under PNDG.
 */
package com.velsatia.asura;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();

	/** The store code's side: payloads kept by product. */
	private static class StorePayloads implements AsuraIAPSystem.PurchaseInfoHandler
	{
		/**
		 * Each value is derived from the ID's text, so ID 1234 gives the payload "payload-1234",
		 * which the engine call must carry.
		 */
		public String getSKU(AsuraHashID xID) { return "sku" + xID; }
		public String getPayload(AsuraHashID xID) { return "payload-" + xID; }
		public String getReceipt(AsuraHashID xID) { return "receipt-" + xID; }
		public void removePurchaseInfo(AsuraHashID xID) { }
	}

	@Before
	public void start()
	{
		AsuraIAPSystem.setPurchaseInfoHandler(new StorePayloads());
	}

	@Test
	public void purchasesAndRevocationsAreHandedToTheEngineOnce()
	{
		AsuraIAPSystem.addNewPurchase(new AsuraHashID(1234));
		AsuraIAPSystem.addRevokedPurchase("gold");
		// A new purchase stays pending until checkForNewPurchases hands it on.
		assertTrue(AsuraIAPSystem.isPurchasePending(new AsuraHashID(1234)));

		AsuraIAPSystem.checkForNewPurchases();
		assertTrue(m_xEngine.has("processItemPurchased(1234, \"payload-1234\")"));
		// A revocation added by name reaches the engine as that name's hash.
		assertTrue(m_xEngine.has("processItemRevoked(" + new AsuraHashID("gold").getHash() + ")"));
		assertFalse(AsuraIAPSystem.isPurchasePending(new AsuraHashID(1234)));
		// Reported revocations are removed from the stored RVKD list.
		assertTrue(AsuraSharedPreferences.getHashIDList("RVKD").isEmpty());

		m_xEngine.clear();
		// Two seconds later a further check reports nothing, so each item reaches the engine once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AsuraIAPSystem.checkForNewPurchases();
		assertFalse(m_xEngine.has("processItem"));
	}

	@Test
	public void aFailureIsReportedOnce()
	{
		AsuraIAPSystem.setFailedPurchaseID("gems", AsuraIAPSystem.iRESULT_CANCELLED, null);
		AsuraIAPSystem.checkForNewPurchases();
		AsuraIAPSystem.checkForNewPurchases();
		int iGems = new AsuraHashID("gems").getHash();
		// The cancelled result reaches the engine as 2, with the product's payload.
		assertTrue(m_xEngine.has("processItemFailed(" + iGems + ", 2, \"payload-" + iGems + "\")"));
		// The first and last positions being equal means the two checks produced only one failure
		// report.
		assertEquals(m_xEngine.text().indexOf("processItemFailed"), m_xEngine.text().lastIndexOf("processItemFailed"));
	}

	@Test
	public void pendingConsumesKeepNoDuplicatesAndRunOncePerDelay()
	{
		AsuraIAPSystem.addPendingConsume(123);
		AsuraIAPSystem.addPendingConsume(12);
		AsuraIAPSystem.addPendingConsume(12);
		// The duplicate 12 is stored once, and entries keep the order of their first addition.
		assertEquals("123,12", AsuraSharedPreferences.getStringValue("PNDG", ""));
		AsuraIAPSystem.removePendingConsume(123);
		assertFalse(AsuraIAPSystem.isWaitingToBeConsumed(new AsuraHashID(123)));
		// Removing 123 leaves 12 waiting, since whole entries are compared.
		assertTrue(AsuraIAPSystem.isWaitingToBeConsumed(new AsuraHashID(12)));
		AsuraIAPSystem.removePendingConsume(12);

		// A one-element array lets the anonymous handler count calls while the local variable
		// itself stays final.
		final int[] aiConsumed = { 0 };
		AsuraIAPSystem.setConsumeHandler(new AsuraIAPSystem.ConsumeHandler() { public void consume() { ++aiConsumed[0]; } });
		AsuraIAPSystem.processOutstandingConsumes();
		AsuraIAPSystem.processOutstandingConsumes();
		shadowOf(Looper.getMainLooper()).idle();
		// Two calls with no time between them run the handler only once.
		assertEquals(1, aiConsumed[0]);
		// After 31 seconds on the moved clock, another call runs the handler again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AsuraIAPSystem.processOutstandingConsumes();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, aiConsumed[0]);
		// The handler is static state, so it is cleared here before other tests run.
		AsuraIAPSystem.setConsumeHandler(null);
	}

	@Test
	public void currencyCodeChangesTheCurrencyText()
	{
		AsuraIAPSystem.setCurrencyCode("EUR");
		// The actual currency text is the failure message, so a mismatch shows what was produced.
		assertTrue(Asura.getCurrencyString(1.5f), Asura.getCurrencyString(1.5f).contains("€"));
		AsuraIAPSystem.setCurrencyCode("");
		// An empty code leaves the earlier EUR in place.
		assertEquals("EUR", AsuraIAPSystem.getCurrencyCode().getCurrencyCode());
	}
}
