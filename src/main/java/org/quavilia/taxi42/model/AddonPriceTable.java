/*
 * Answers price lookups keyed first by ride id and then by addon id, alongside the list of known
 * addons. Every public method first checks that the addon list is present.
 */
package org.quavilia.taxi42.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AddonPriceTable
{
	private List<Addon> addons;
	/**
	 * Maps ride id to an inner map from addon id to price.
	 */
	private Map<Integer, Map<Integer, Integer>> prices;

	public AddonPriceTable(List<Addon> addons, Map<Integer, Map<Integer, Integer>> prices)
	{
		this.addons = addons;
		this.prices = prices;
	}

	private void ensureInitialized()
	{
		if (addons == null) {
			throw new IllegalStateException("Empty order price addons list. Not inited?");
		}
	}

	/**
	 * Returns null when the ride has no price list, when that list is empty, or when the addon id
	 * is absent from it.
	 */
	public Integer priceFor(int rideId, int addonId)
	{
		ensureInitialized();
		Map<Integer, Integer> priceList = prices.get(rideId);
		return ((priceList != null && !priceList.isEmpty()) ? priceList.get(addonId) : null);
	}

	public List<Addon> getAddons()
	{
		ensureInitialized();
		return Collections.unmodifiableList(addons);
	}

	public boolean hasPrice(int rideId, int addonId)
	{
		ensureInitialized();
		Map<Integer, Integer> priceList = prices.get(rideId);
		return ((priceList != null && !priceList.isEmpty()) ? priceList.containsKey(addonId) : false);
	}

}
