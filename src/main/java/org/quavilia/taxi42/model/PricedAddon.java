/*
 * Extends an addon with the ride id and price it was looked up for.
 */
package org.quavilia.taxi42.model;

public class PricedAddon extends Addon
{
	private int price;
	private int rideId;

	/**
	 * Copies id, name, availability and selection state from base.
	 */
	public PricedAddon(Addon base, int rideId, int price)
	{
		super(base.getId(), base.getName(), base.isAvailable(), base.isSelected());
		this.price = price;
		this.rideId = rideId;
	}

	public int getPrice()
	{
		return price;
	}
}
