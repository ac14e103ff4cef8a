package com.garvalio.plus.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	/**
	 * Purchases are keyed by sku, so adding a purchase with an existing sku replaces the earlier
	 * one.
	 */
	Map<String,Purchase> purchaseMap = new HashMap<String,Purchase>();

	public Inventory() {
		super();
	}

	public void addPurchase(Purchase p) {
		this.purchaseMap.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails sd) {
		this.skuDetailsMap.put(sd.getProductId(), sd);
	}

	/**
	 * Returns the order ids, not skus, of purchases matching the sku; an empty list when none
	 * match.
	 */
	List<String> getPurchasedSkus(String sku) {
		List<String> list = new ArrayList<String>();
		for (Purchase p : this.purchaseMap.values()) {
			if (p.getSku().equals(sku)) {
				list.add(p.getOrderId());
			}
		}
		return list;
	}

	/**
	 * Takes a sku; null when no purchase has it.
	 */
	public Purchase getPurchase(String string) {
		return this.purchaseMap.get(string);
	}
}
