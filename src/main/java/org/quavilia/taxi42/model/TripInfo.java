/*
 * Read-only record of a trip: every value comes from the constructor and there are no setters. The
 * start and end times also act as status flags.
 */
package org.quavilia.taxi42.model;

import java.util.Date;

public class TripInfo
{
	private int id, passengerCount;
	private String name;
	private Date startTime, endTime;
	private int hours;
	private double commission;
	private int price;

	public TripInfo(int id, int passengerCount, String name, Date startTime, Date endTime,
			int hours, double commission, int price)
	{
		this.id = id;
		this.passengerCount = passengerCount;
		this.name = name;
		// The Date objects are stored and returned as given, not copied, so changing a passed Date
		// later also changes what the getters return.
		this.startTime = startTime;
		this.endTime = endTime;
		this.hours = hours;
		this.commission = commission;
		this.price = price;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public int getHours()
	{
		return hours;
	}

	public double getCommission()
	{
		return commission;
	}

	public int getPrice()
	{
		return price;
	}

	/**
	 * A null endTime means the trip has not ended. Nothing ties this to startTime, so hasEnded can
	 * be true while hasStarted is false.
	 */
	public boolean hasEnded()
	{
		return endTime != null;
	}

	public boolean hasStarted()
	{
		return startTime != null;
	}
}
