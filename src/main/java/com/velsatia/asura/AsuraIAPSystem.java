/*
 * Queues in-app purchase events in shared-preference lists of hash IDs, then hands them to native
 * processing from a polled check. Billing code calls addNewPurchase, addRevokedPurchase and
 * addPendingConsume. Each appends an ID and moves the matching check time to just before now, so
 * the next poll acts at once. checkForNewPurchases walks the purchased list and then the revoked
 * list, and drops an entry only when native processing returns true. A single failed purchase
 * waits in static fields until the next poll. A PurchaseInfoHandler must be set before purchases
 * are processed, because the payload lookups call it without a null check.
 */
package com.velsatia.asura;

import android.os.SystemClock;

import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class AsuraIAPSystem
{
	//---------------------------------------------------------------------------------------------------------------------
	// Result codes
	//---------------------------------------------------------------------------------------------------------------------
		public static final int iRESULT_FAILURE = 0;
		/**
		 * Reason codes stored by setFailedPurchaseID and passed on to processItemFailed; the
		 * reason field starts as success but is only read once a failed product ID has been set.
		 */
		public static final int iRESULT_SUCCESS = 1;
		public static final int iRESULT_CANCELLED = 2;
		public static final int iRESULT_ALREADY_OWNED = 3;


	//---------------------------------------------------------------------------------------------------------------------
	// Callback interface definitions
	//---------------------------------------------------------------------------------------------------------------------
		public interface ProductHandler
		{
			/**
			 * Returning true removes the ID from its preference list; returning false leaves it
			 * there to be retried on a later poll.
			 */
			public boolean handle(AsuraHashID xID);
		};

		public interface ConsumeHandler
		{
			/**
			 * Invoked on the UI thread by processOutstandingConsumes, at most once per consume
			 * delay unless a new pending consume resets the timer.
			 */
			public void consume();
		};

		public interface PurchaseInfoHandler
		{
			/**
			 * Looked up by hashed product ID: the payload feeds purchase processing and fills in a
			 * missing failed-purchase payload, while receipt and payload also back getReceiptData
			 * and getPayloadData.
			 */
			public String getSKU(AsuraHashID xID);
			public String getPayload(AsuraHashID xID);
			public String getReceipt(AsuraHashID xID);
			public void removePurchaseInfo(AsuraHashID xID);
		};


	//---------------------------------------------------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------------------------------------------------
		private static final String xPURCHASED_KEY = "PCHD";
		/**
		 * Preference keys naming three separate hash-ID lists: purchases awaiting processing,
		 * revocations awaiting processing and products awaiting consumption.
		 */
		private static final String xREVOKED_KEY = "RVKD";
		private static final String xPENDINGCONSUMES_KEY = "PNDG";

		private static final long uCONSUME_DELAY = 30000;	/// 30 seconds between checking for purchases to consume
		private static final long uPURCHASE_DELAY = 1000;	/// 1 seconds between checking for purchases

	//---------------------------------------------------------------------------------------------------------------------
	// Private members
	//---------------------------------------------------------------------------------------------------------------------
		private static AsuraHashID s_xFailedProductID = new AsuraHashID();
		/**
		 * Holds only one failed purchase, so a second setFailedPurchaseID before the next poll
		 * overwrites an unreported failure.
		 */
		private static int s_iFailedProductReason = iRESULT_SUCCESS;
		private static String s_xFailedPayload;

		/**
		 * Gates the private info() logger only; setFailedPurchaseID logs directly and ignores this
		 * flag.
		 */
		private static boolean s_bLogInfo = true;
		private static ConsumeHandler s_xProductConsumeHandler = null;
		private static PurchaseInfoHandler s_xPurchaseInfoHandler;
		/**
		 * Both times are in SystemClock.elapsedRealtime milliseconds, and the initial 0 makes the
		 * first check of each kind run immediately.
		 */
		private static long s_liNextConsumeCheckTime = 0;
		private static long s_liNextPurchaseCheckTime = 0;
		private static int s_iTotalProductsRetrieved = 0;
		/**
		 * Starts from the default locale's currency until setCurrencyCode supplies an explicit
		 * code.
		 */
		private static Currency s_xCurrency = Currency.getInstance(Locale.getDefault());	// Based on the default locale currency

	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	private static void info(String xMsg)
	{
		if (s_bLogInfo)
		{
			Asura.OutputToDebugger.info(xMsg);
		}
	}

	public static Currency getCurrencyCode()							{ return s_xCurrency; }
	/**
	 * Null or empty codes keep the current currency, and a code Currency does not recognise makes
	 * getInstance throw IllegalArgumentException.
	 */
	public static void setCurrencyCode(String xCurrencyCode)			{ if (xCurrencyCode != null && !xCurrencyCode.isEmpty()) s_xCurrency = Currency.getInstance(xCurrencyCode); }
	public static int getNumProductsRetrieved()							{ return s_iTotalProductsRetrieved; }

	/**
	 * Wraps the integer hash in an AsuraHashID and asks the registered PurchaseInfoHandler, so it
	 * needs that handler set first.
	 */
	public static String getReceiptData(int uID)                        { return s_xPurchaseInfoHandler.getReceipt(new AsuraHashID(uID)); }
	public static String getPayloadData(int uID)                        { return s_xPurchaseInfoHandler.getPayload(new AsuraHashID(uID)); }
	public static void resetNumProductsRetrieved()						{ s_iTotalProductsRetrieved = 0; }
	public static void incrementNumProductsRetrieved()					{ ++s_iTotalProductsRetrieved; }
	public static void setConsumeHandler(ConsumeHandler xHandler)		{ s_xProductConsumeHandler = xHandler; }
	public static void setPurchaseInfoHandler(PurchaseInfoHandler xHandler) { s_xPurchaseInfoHandler = xHandler; }
	public static void setFailedPurchaseID(String xProductID, int iReason, String xPayloadData) { setFailedPurchaseID(new AsuraHashID(xProductID), iReason, xPayloadData); }
	/**
	 * Records the failure for checkForNewPurchases to report and clear; when no payload is given,
	 * it is fetched from the PurchaseInfoHandler under the same ID.
	 */
	public static void setFailedPurchaseID(AsuraHashID xHashedPurchaseID, int iReason, String xPayloadData)
	{
		s_xFailedProductID = xHashedPurchaseID;
		s_iFailedProductReason = iReason;

		if (xPayloadData == null)								{xPayloadData = s_xPurchaseInfoHandler.getPayload(s_xFailedProductID); }
		Asura.OutputToDebugger.info("Caching payload data for 0x" + s_xFailedProductID.toHexString() + " - " + ((xPayloadData == null) ? "[None]" : xPayloadData));
		s_xFailedPayload = xPayloadData;
	}

	public static synchronized void addNewPurchase(AsuraHashID xHashedPurchaseID)
	{
		info("Adding new purchase: 0x" + xHashedPurchaseID.toHexString());

		AsuraSharedPreferences.addHashIDToList(xPURCHASED_KEY, xHashedPurchaseID);
		// Setting the time to one millisecond in the past makes the next checkForNewPurchases scan
		// the lists regardless of the 1-second throttle.
		s_liNextPurchaseCheckTime = SystemClock.elapsedRealtime()-1;
	}

	public static synchronized boolean isPurchasePending(AsuraHashID xHashedPurchaseID)
	{
		// True from the moment addNewPurchase stores the ID until a purchase poll processes it
		// successfully and removes it.
		return AsuraSharedPreferences.isHashIDInList(xPURCHASED_KEY, xHashedPurchaseID);
	}

	public static synchronized void addRevokedPurchase(String xProductSKU)
	{
		info("Revoking purchase: " + xProductSKU);

		// Revocations are stored by hashing the SKU string, whereas new purchases arrive already
		// hashed.
		AsuraSharedPreferences.addHashIDToList(xREVOKED_KEY, new AsuraHashID(xProductSKU));
		s_liNextPurchaseCheckTime = SystemClock.elapsedRealtime()-1;
	}

	public static synchronized void addPendingConsume(int uProductID)
	{
		addPendingConsume(new AsuraHashID(uProductID));
	}

	public static synchronized void addPendingConsume(AsuraHashID xHashedProductID)
	{
		info("Adding purchase to consume: 0x" + xHashedProductID.toHexString() + ")");

		// Stops duplicates, so a product sits in the pending list at most once, and the consume
		// timer is only pulled forward when something new was added.
		if (!AsuraSharedPreferences.isHashIDInList(xPENDINGCONSUMES_KEY, xHashedProductID))
		{
			AsuraSharedPreferences.addHashIDToList(xPENDINGCONSUMES_KEY, xHashedProductID);
			s_liNextConsumeCheckTime = SystemClock.elapsedRealtime()-1;
		}
		else
		{
			info("  Already in list!");
		}

	}

	public static synchronized void removePendingConsume(int uProductID)
	{
		removePendingConsume(new AsuraHashID(uProductID));
	}

	public static synchronized void removePendingConsume(AsuraHashID xHashedProductID)
	{
		AsuraSharedPreferences.removeHashIDFromList(xPENDINGCONSUMES_KEY, xHashedProductID);
	}

	public static boolean isWaitingToBeConsumed(AsuraHashID xHashedProductID)
	{
		// Reads the same pending list as addPendingConsume but without taking the class lock.
		return AsuraSharedPreferences.isHashIDInList(xPENDINGCONSUMES_KEY, xHashedProductID);
	}

	/**
	 * An absent key reads as an empty string.
	 */
	private static String getPurchasesForKey(String xKeyName)					{ return AsuraSharedPreferences.getStringValue(xKeyName, ""); }
	private static void storePurchasesForKey(String xKeyName, String xValue)	{ AsuraSharedPreferences.setStringValue(xKeyName, xValue); }

	//---------------------------------------------------------------------------------------------------------------------
	// Called by the main rendering thread to check for new purchases
	//---------------------------------------------------------------------------------------------------------------------
	public static synchronized void checkForNewPurchases()
	{
		// Example: a poll at t=5000 sets the next check to 6000, so calls up to and including 6000
		// skip the list scan.
		if (SystemClock.elapsedRealtime() > s_liNextPurchaseCheckTime)
		{
			s_liNextPurchaseCheckTime = SystemClock.elapsedRealtime() + uPURCHASE_DELAY;

			// Check for new purchases by key, purchases first and revoked purchases after them.
			checkKeyForNewItems(xPURCHASED_KEY, new ProductHandler()
			{
				public boolean handle(AsuraHashID xID)
				{
					// The payload is looked up separately for each ID, just before native
					// processing.
					String xPayload = s_xPurchaseInfoHandler.getPayload(xID);
					return processItemPurchased(xID.getHash(), xPayload);
				}
			});

			checkKeyForNewItems(xREVOKED_KEY, new ProductHandler()
			{
				public boolean handle(AsuraHashID xID) { return processItemRevoked(xID.getHash()); }
			});
		}

		// The failure is reported on every call, outside the throttle above, so it goes out on the
		// first poll after it is recorded.
		if (!s_xFailedProductID.isUnset())
		{
			processItemFailed(s_xFailedProductID.getHash(), s_iFailedProductReason, s_xFailedPayload);
			// Replacing the ID with a fresh AsuraHashID marks the slot unset again, so the same
			// failure is not reported twice.
			s_xFailedProductID = new AsuraHashID();
			s_xFailedPayload = null;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Called to trigger the consumption of any pending purchases
	//---------------------------------------------------------------------------------------------------------------------
	public static void processOutstandingConsumes()
	{
		// Without a ConsumeHandler nothing happens, and the check time is left unchanged.
		if (s_xProductConsumeHandler != null)
		{
			if (SystemClock.elapsedRealtime() > s_liNextConsumeCheckTime)
			{
				// Example: at t=100000 the next consume is allowed after 130000, unless
				// addPendingConsume pulls it forward first.
				s_liNextConsumeCheckTime = SystemClock.elapsedRealtime() + uCONSUME_DELAY;
				// The handler runs later on the UI thread, not on the calling thread.
				Asura.getMainActivity().runOnUiThread(new Runnable() { @Override public void run() { s_xProductConsumeHandler.consume(); } });
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Check all the purchases in the key, then remove them if successfully processed
	//---------------------------------------------------------------------------------------------------------------------
	private static synchronized void checkKeyForNewItems(String xKeyName, ProductHandler xHandler)
	{
		// Read all the stuff from the key
		LinkedList<AsuraHashID> xAllItems = AsuraSharedPreferences.getHashIDList(xKeyName);
		// Nothing is logged or written back for an empty list.
		if (xAllItems.isEmpty())
		{
			return;
		}

		// Process each item
		Iterator<AsuraHashID> it = xAllItems.iterator();
		info(xAllItems.size() + " new products found in " + xKeyName);
		while (it.hasNext())
		{
			AsuraHashID xHashedID = it.next();
			info("  Processing purchase 0x" + xHashedID.toHexString());

			// Run the handler to do actual processing
			boolean bSuccess = xHandler.handle(xHashedID);
			if (bSuccess)
			{
				// The function returned true, so the product was processed successfully! Remove from the list.
				info("    Purchase handled successfully!.");
				// Writing the list back after each success keeps already-handled IDs out of
				// storage even if a later handler throws.
				it.remove();

				// Immediately store the updated data after every product
				AsuraSharedPreferences.setHashIDList(xKeyName, xAllItems);
			}
			else
			{
				// The ID stays in the list and will be retried on the next unthrottled poll.
				info("    Purchase handling failed");
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	public static boolean isConsumable(AsuraHashID xHashedProductID) { return isConsumable(xHashedProductID.getHash()); }
	/**
	 * The public overload passes only the integer hash across to native code.
	 */
	private static native boolean isConsumable(int uSKUHash);
	public static native boolean isPurchaseConsumable(String xProductData);
	public static native boolean isPurchaseInProgress();

	public static void onPurchaseRestored(AsuraHashID xID) { onPurchaseRestored(xID.getHash()); }
	private static native void onPurchaseRestored(int uSKUHash);
	public static native void onProductDataReceived(int uSKUHash, String xTitle, String xDescription, String xPrice, float fCurrencyValue);
	public static native void onConnected(boolean bSuccess);
	public static native void onPurchaseFlowFinished();
	public static native void onRestorePurchasesFinished();
	public static native void onRetrieveProductDataFinished();

	/**
	 * These native results decide whether checkKeyForNewItems removes an ID from its list.
	 */
	private static native boolean processItemPurchased(int iProductID, String xPayloadData);
	private static native void processItemFailed(int iProductID, int iReason, String xPayloadData);
	private static native boolean processItemRevoked(int iProductID);
};
