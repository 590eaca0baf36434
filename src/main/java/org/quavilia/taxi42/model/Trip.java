package org.quavilia.taxi42.model;

import org.quavilia.taxi42.format.ObjectUtils;

public class Trip
{
	private int version = 0, zone = 0;
	private String pickupAddress = null, dropoffAddress = null, comment = null, phone = null, clientName = null,
			tariffName = null, driverNote = null, plate = null;
	private String ownerName = null, brand = null, carColor = null;
	private boolean cancelled = false, urgent = false, archived = false;
	private TicketType ticketType = TicketType.NONE;
	private long timestamp = 0L;
	private int passengers = 0;
	private double price = 0.0;
	private int duration = 0;
	private int rating = 0;

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setZone(int zone)
	{
		this.zone = zone;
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

	public int getZone()
	{
		return this.zone;
	}

	private double pickupLatitude = 0.0, pickupLongitude = 0.0, dropoffLatitude = 0.0, dropoffLongitude = 0.0;

	public void setPickupLatitude(double pickupLatitude)
	{
		this.pickupLatitude = pickupLatitude;
	}

	public void setPassengers(int passengers)
	{
		this.passengers = passengers;
	}

	public void setClientName(String clientName)
	{
		this.clientName = clientName;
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

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getClientName()
	{
		return this.clientName;
	}

	public void setDropoffLatitude(double dropoffLatitude)
	{
		this.dropoffLatitude = dropoffLatitude;
	}

	private int waitTime = 0, luggage = 0;

	public void setWaitTime(int waitTime)
	{
		this.waitTime = waitTime;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getPhone()
	{
		return this.phone;
	}

	public void setDropoffLongitude(double dropoffLongitude)
	{
		this.dropoffLongitude = dropoffLongitude;
	}

	public void setLuggage(int luggage)
	{
		this.luggage = luggage;
	}

	public void setDropoffAddress(String dropoffAddress)
	{
		this.dropoffAddress = dropoffAddress;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean res = false;
		if ((obj == null) || !(obj instanceof Trip)) {
			res = false;
		} else {
			Trip o = (Trip) obj;
			if ((zone == o.zone) && ObjectUtils.isEqual(pickupAddress, o.pickupAddress)
					&& ObjectUtils.isEqual(dropoffAddress, o.dropoffAddress) && ObjectUtils.isEqual(comment, o.comment)
					&& ObjectUtils.isEqual(phone, o.phone) && ObjectUtils.isEqual(clientName, o.clientName)
					&& ObjectUtils.isEqual(carColor, o.carColor) && (cancelled == o.cancelled) && (ticketType == o.ticketType)
					&& (urgent == o.urgent) && (timestamp == o.timestamp) && (passengers == o.passengers)
					&& (paid == o.paid)) {
				res = true;
			}
		}
		return res;
	}

	@Override
	public int hashCode()
	{
		return zone;
	}

	public String getComment()
	{
		return comment;
	}

	public void setChildSeats(int childSeats)
	{
		this.childSeats = childSeats;
	}

	public void setPickupAddress(String pickupAddress)
	{
		this.pickupAddress = pickupAddress;
	}

	public String getDropoffAddress()
	{
		return dropoffAddress;
	}

	private int childSeats = 0, extraStops = 0;
	private boolean paid = false, confirmed = false;

	public void setExtraStops(int extraStops)
	{
		this.extraStops = extraStops;
	}

	public void setDriverNote(String driverNote)
	{
		this.driverNote = driverNote;
	}

	public String getPickupAddress()
	{
		return pickupAddress;
	}

	public void setRating(int rating)
	{
		this.rating = rating;
	}

	public void setPlate(String plate)
	{
		this.plate = plate;
	}

	public TicketType getTicketType()
	{
		return this.ticketType;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	private String notes = null;

	public String getDriverNote()
	{
		return driverNote;
	}

	public String getPlate()
	{
		return plate;
	}

	public String getOwnerName()
	{
		return this.ownerName;
	}

	public String getBrand()
	{
		return this.brand;
	}

	public int getDuration()
	{
		return duration;
	}

	public double getPickupLatitude()
	{
		return this.pickupLatitude;
	}

	public double getPickupLongitude()
	{
		return this.pickupLongitude;
	}

	public int getWaitTime()
	{
		return this.waitTime;
	}

	public int getLuggage()
	{
		return this.luggage;
	}

	public int getRating()
	{
		return rating;
	}

	public boolean hasPickupCoordinates()
	{
		return (this.pickupLatitude > 0.0) && (this.pickupLongitude > 0.0);
	}

	public int getVersion()
	{
		return this.version;
	}
}
