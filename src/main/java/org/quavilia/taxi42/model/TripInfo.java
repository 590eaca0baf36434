package org.quavilia.taxi42.model;

import java.util.Date;

public class TripInfo
{
	private int tripNumber, passengerCount;
	private String driverName;
	private Date startTime, endTime;
	private int durationMinutes;
	private double cost;
	private int rating;

	public TripInfo(int tripNumber, int passengerCount, String driverName, Date startTime, Date endTime,
			int durationMinutes, double cost, int rating)
	{
		this.tripNumber = tripNumber;
		this.passengerCount = passengerCount;
		this.driverName = driverName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.durationMinutes = durationMinutes;
		this.cost = cost;
		this.rating = rating;
	}

	public int getTripNumber()
	{
		return tripNumber;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public int getDurationMinutes()
	{
		return durationMinutes;
	}

	public double getCost()
	{
		return cost;
	}

	public int getRating()
	{
		return rating;
	}

	public boolean hasEnded()
	{
		return endTime != null;
	}

	public boolean hasStarted()
	{
		return startTime != null;
	}
}
