// Stand-in for Google Play billing's Inventory: the details of the asked products and the purchases owned.
package com.android.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
	final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(skuDetails); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(purchases); }
}
