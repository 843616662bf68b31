package com.android.billing.util;

import java.util.ArrayList;
import java.util.List;

/** Test-side switch of the billing stand-in: only tests may make it answer paid. */
public class PaidStore {
	public static void setPaid(boolean paid) {
		IabHelper.paid = paid;
	}

	public static List<Purchase> owned() {
		synchronized (IabHelper.owned) {
			return new ArrayList<Purchase>(IabHelper.owned);
		}
	}

	public static void reset() {
		IabHelper.paid = false;
		synchronized (IabHelper.owned) {
			IabHelper.owned.clear();
		}
	}
}
