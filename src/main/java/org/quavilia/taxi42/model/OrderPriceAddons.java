/*
 * Computes addon prices for a ride through a static AddonSupplier shared by all callers.
 * setSupplier must run before any other method, otherwise ensureSupplier throws
 * IllegalStateException. Each query fetches the supplier's price table and filters addons by
 * hasPrice for the given ride id.
 */
package org.quavilia.taxi42.model;

import java.util.ArrayList;
import java.util.List;

public class OrderPriceAddons
{
	private static AddonSupplier supplier;

	/**
	 * Addon ids without a price for this ride are skipped, and a null or empty array gives 0. For
	 * example, ids {1,2} with prices 100 and 50 sum to 150.
	 */
	public static int sumPrices(int[] addonIds, int rideId)
	{
		int result = 0;
		ensureSupplier();
		if (addonIds != null && addonIds.length != 0) {
			AddonPriceTable priceTable = supplier.getPriceTable();
			for (int aid : addonIds) {
				if (priceTable.hasPrice(rideId, aid)) {
					result += priceTable.priceFor(rideId, aid);
				}
			}
		}
		return result;
	}

	public static Integer priceOf(Addon addon, int rideId)
	{
		ensureSupplier();
		return supplier.getPriceTable().priceFor(rideId, addon.getId());
	}

	/**
	 * Returns null, not an empty list, when the table holds no addons. It returns an empty list
	 * when addons exist but none is priced for this ride.
	 */
	public static List<PricedAddon> availableAddons(int rideId)
	{
		ensureSupplier();
		AddonPriceTable priceTable = supplier.getPriceTable();
		List<Addon> allAddons = priceTable.getAddons();
		List<PricedAddon> result = null;
		if (allAddons != null && !allAddons.isEmpty()) {
			result = new ArrayList<PricedAddon>();
			for (Addon addon : allAddons) {
				if (priceTable.hasPrice(rideId, addon.getId())) {
					result.add(new PricedAddon(addon, rideId, priceOf(addon, rideId)));
				}
			}
		}
		return result;
	}

	private static void ensureSupplier()
	{
		if (supplier == null) {
			throw new IllegalStateException("No order price addon supplier. Not inited?");
		}
	}

	/**
	 * The first non-null supplier wins, and later calls leave it unchanged. Passing null keeps the
	 * slot open for a later call.
	 */
	public static void setSupplier(AddonSupplier supplier)
	{
		if (null == OrderPriceAddons.supplier) {
			OrderPriceAddons.supplier = supplier;
		}
	}

}
