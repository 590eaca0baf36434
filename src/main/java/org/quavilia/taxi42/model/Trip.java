/*
 * Holds one taxi order: pickup and destination address parts, coordinates, price amounts, flags
 * and state codes. Setters and getters store and return each value with no checks or conversion.
 * equals treats two trips as equal on a fixed subset of fields, and hashCode uses only id, which
 * keeps the two consistent because trips that are equal always share an id.
 */
package org.quavilia.taxi42.model;

import org.quavilia.taxi42.format.ObjectUtils;

public class Trip
{
	/**
	 * Every numeric field starts at 0 and every text field at null, so the getter for a field that
	 * was never set returns 0 or null.
	 */
	private int serviceOverprice = 0, id = 0;
	private String town = null, street = null, house = null, flat = null, porch = null,
			tariffName = null, destinationStreet = null, destinationHouse = null;
	private String destinationFlat = null, destinationPorch = null, carColor = null;
	private boolean cancelled = false, urgent = false, archived = false;
	/**
	 * Starts as NONE instead of null, so getTicketType returns null only after
	 * setTicketType(null).
	 */
	private TicketType ticketType = TicketType.NONE;
	private long timestamp = 0L;
	private int placeId = 0;
	private double distance = 0.0;
	private int price = 0;
	private int overprice = 0;

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setCarColor(String carColor)
	{
		this.carColor = carColor;
	}

	public void setTicketType(TicketType ticketType)
	{
		this.ticketType = ticketType;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public int getId()
	{
		return this.id;
	}

	/**
	 * All four start at 0.0, which hasPickupCoordinates reads as "no pickup position".
	 */
	private double pickupLatitude = 0.0, pickupLongitude = 0.0, dropoffLatitude = 0.0, dropoffLongitude = 0.0;

	public void setPickupLatitude(double pickupLatitude)
	{
		this.pickupLatitude = pickupLatitude;
	}

	public void setPlaceId(int placeId)
	{
		this.placeId = placeId;
	}

	public void setPorch(String porch)
	{
		this.porch = porch;
	}

	public void setUrgent(boolean urgent)
	{
		this.urgent = urgent;
	}

	public String getCarColor()
	{
		return this.carColor;
	}

	public void setPickupLongitude(double pickupLongitude)
	{
		this.pickupLongitude = pickupLongitude;
	}

	public void setPrice(int price)
	{
		this.price = price;
	}

	public void setFlat(String flat)
	{
		this.flat = flat;
	}

	public String getPorch()
	{
		return this.porch;
	}

	public void setDropoffLatitude(double dropoffLatitude)
	{
		this.dropoffLatitude = dropoffLatitude;
	}

	private int callState = 0, bonuses = 0;

	public void setCallState(int callState)
	{
		this.callState = callState;
	}

	public void setHouse(String house)
	{
		this.house = house;
	}

	public String getFlat()
	{
		return this.flat;
	}

	public void setDropoffLongitude(double dropoffLongitude)
	{
		this.dropoffLongitude = dropoffLongitude;
	}

	public void setBonuses(int bonuses)
	{
		this.bonuses = bonuses;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean res = false;
		// instanceof is already false for null, so the null test only makes that case explicit.
		if ((obj == null) || !(obj instanceof Trip)) {
			res = false;
		} else {
			Trip o = (Trip) obj;
			// Only id, town, street, house, flat, porch, carColor, cancelled, ticketType, urgent,
			// timestamp, placeId and paid are compared, with the text fields going through
			// ObjectUtils.isEqual. Destination fields, prices, bonuses, coordinates, distance,
			// notes and the other counters are ignored, so two trips that differ only in price are
			// equal.
			if ((id == o.id) && ObjectUtils.isEqual(town, o.town)
					&& ObjectUtils.isEqual(street, o.street) && ObjectUtils.isEqual(house, o.house)
					&& ObjectUtils.isEqual(flat, o.flat) && ObjectUtils.isEqual(porch, o.porch)
					&& ObjectUtils.isEqual(carColor, o.carColor) && (cancelled == o.cancelled) && (ticketType == o.ticketType)
					&& (urgent == o.urgent) && (timestamp == o.timestamp) && (placeId == o.placeId)
					&& (paid == o.paid)) {
				res = true;
			}
		}
		return res;
	}

	@Override
	public int hashCode()
	{
		// Trips with the same id but different fields fall into the same bucket of a hash set or
		// map without being equal, which only costs lookup time.
		return id;
	}

	public String getHouse()
	{
		return house;
	}

	public void setChildSeats(int childSeats)
	{
		this.childSeats = childSeats;
	}

	public void setTown(String town)
	{
		this.town = town;
	}

	public String getStreet()
	{
		return street;
	}

	private int childSeats = 0, extraStops = 0;
	/**
	 * paid takes part in equals, but confirmed does not.
	 */
	private boolean paid = false, confirmed = false;

	public void setExtraStops(int extraStops)
	{
		this.extraStops = extraStops;
	}

	public void setDestinationStreet(String destinationStreet)
	{
		this.destinationStreet = destinationStreet;
	}

	public String getTown()
	{
		return town;
	}

	public void setOverprice(int overprice)
	{
		this.overprice = overprice;
	}

	public void setDestinationHouse(String destinationHouse)
	{
		this.destinationHouse = destinationHouse;
	}

	public TicketType getTicketType()
	{
		return this.ticketType;
	}

	public void setServiceOverprice(int serviceOverprice)
	{
		this.serviceOverprice = serviceOverprice;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	private String notes = null;

	public String getDestinationStreet()
	{
		return destinationStreet;
	}

	public String getDestinationHouse()
	{
		return destinationHouse;
	}

	public String getDestinationFlat()
	{
		return this.destinationFlat;
	}

	public String getDestinationPorch()
	{
		return this.destinationPorch;
	}

	public int getPrice()
	{
		return price;
	}

	public double getPickupLatitude()
	{
		return this.pickupLatitude;
	}

	public double getPickupLongitude()
	{
		return this.pickupLongitude;
	}

	public int getCallState()
	{
		return this.callState;
	}

	public int getBonuses()
	{
		return this.bonuses;
	}

	public int getOverprice()
	{
		return overprice;
	}

	public boolean hasPickupCoordinates()
	{
		// Both values must be strictly positive, so the 0.0 defaults give false. Any negative
		// coordinate also gives false, e.g. latitude -33.9 with longitude 151.2.
		return (this.pickupLatitude > 0.0) && (this.pickupLongitude > 0.0);
	}

	public int getServiceOverprice()
	{
		return this.serviceOverprice;
	}
}
