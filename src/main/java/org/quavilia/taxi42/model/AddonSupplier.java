/*
 * Gives access to the current addon price table.
 */
package org.quavilia.taxi42.model;

public interface AddonSupplier
{
	public AddonPriceTable getPriceTable();
}
