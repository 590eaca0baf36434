/*
 * Holds one order and its driver-side state as plain fields filled through setters, with an
 * integer status code at its centre. describeStatus turns a code into display text. Predicates
 * such as isIdle, isEnRoute, isInProgress and isActive each test the current code against a fixed
 * set of codes. The equals method compares a chosen subset of fields, and toString joins the
 * formatted creation time with the status text.
 */
package org.quavilia.taxi42.taxi.passenger;

import org.quavilia.taxi42.model.TicketType;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;

public class PassengerOrder {
	/**
	 * Together with city, these make up the address that hasCompleteAddress and toAddress require
	 * to be non-null and non-empty.
	 */
	private String street, house;
	
	private double clientDiscount;
	private int rideId;
	
	private String place;
	private int rating;
	private String passengerNote;
	private long createdAt;
	private int priority;
	private TicketType ticketType;
	private long pickupTime;
	private long dispatchTime;
	private boolean sos, ownSos;
	private float balance;
	private String destination;
	
	/**
	 * Zero means unset: hasPickupCoords and hasDropCoords treat a point as missing if either of
	 * its coordinates is exactly 0.
	 */
	private double pickupLat, pickupLon, dropLat, dropLon;

	
	private int[] priceAddons;
	
	private int bonuses;
	private int bonusBalance;
	private String comment;
	private int announcementCount;
	private int overprice;
	private int serviceOverprice;
	
	private String city;
	
	
	/**
	 * -1 means no fixed price. hasFixedPrice is true for any value of 0 or more, so a fixed price
	 * of 0 still counts as set.
	 */
	private int fixedPrice=-1;
	



	/**
	 * Code shared by describeStatus and all the status predicates below.
	 */
	private int status;
	
	
	
	/**
	 * Leaves status at 0, which isIdle reports as idle and isActive reports as inactive.
	 */
	public PassengerOrder() {
	}
	
	public PassengerOrder(int status) {
		super();
		this.status = status;
	}

	// Human-readable text for a status code
	public static String describeStatus(int code)
	{
		// Returned for any code without a case, such as 16 or the 999 that isTerminated checks.
		String status="Неопознанное состояние";
		switch (code)
		{
			// -1 falls through to case 0, so both codes get the same text.
			case -1: 
			case 0: {
				status="Нет соединения";
			}break;
			case 1:
				status="Не на линии";break;
			
			case 2:
				status="Готов к заказам";
				break;
			case 3:
				status="Подтвердить заказ";break;
				
			case 4:
				status="Выехал";break;
				
			case 5:
				status="Прибыл на место";break;
				
			case 6:
				status="Ожидайте клиента";
				break;
			
			case 7:
				status="Ушел с канала";
				break;
			case 8:
				status="Заблокирован";
				break;

			case 9:
				status="Временно заблокирован";
				break;
				
				
			case 10:
				status="Проблемы";break;
				
			case 11:
				status="Перезваниваем клиенту";
				break;
			
			case 12:
				status="Поторопили";
				break;
				
			case 13:
				status="Не дозвонились до клиента";
				break;
			case 14:
				status="Готов к заказам (резерв)";
				break;
				
			case 15:
				status="В пути";
				break;
			case 100:
				status="Я не работаю в ПримерАвто";
				break;
			case 101:
				status="Обновите программу";
				break;
			case 102:
				status="Ваш позывной не задан";
				break;

		}
		
		
		return status;
	}
	
	
	
	
	/**
	 * Returns the stored array reference itself. A caller that changes it changes this order, and
	 * that also changes the outcome of equals.
	 */
	public int[] getPriceAddons() {
		return priceAddons;
	}
	

	public int getBonuses() {
		return bonuses;
	}

	public int getBonusBalance() {
		return bonusBalance;
	}

	public String getComment() {
		return comment;
	}

	public int getAnnouncementCount() {
		return announcementCount;
	}
	
	public int getOverprice() {
		return overprice;
	}

	public boolean hasCompleteAddress() {
		// Example: city "A", street "" and house "1" count as incomplete because the empty street
		// fails.
		boolean incomplete = this.city==null || "".equals(city) || this.street==null || "".equals(this.street) || this.house==null || "".equals(this.house);
		return !incomplete;
	}
	
	public Direction toAddress() {
		// Returns null instead of a partial address, so callers must check for null whenever any
		// of city, street or house is missing or empty.
		return !hasCompleteAddress()?null:new Direction(city, street, house);
	}
	

	
	public boolean hasFixedPrice() {
		return fixedPrice>=0;
	}

	public double getClientDiscount() {
		return clientDiscount;
	}
	

	
	public int getServiceOverprice() {
		return serviceOverprice;
	}

	public int getRideId() {
		return rideId;
	}

	public boolean hasPickupCoords() {
		return pickupLat!=0 && pickupLon!=0;
	}
	public boolean hasDropCoords() {
		return dropLat!=0 && dropLon!=0;
	}

	public String getPlace() {
		return place;
	}

	public void setPickupLat(double pickupLat) {
		this.pickupLat = pickupLat;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}


	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	

	public void setPlace(String place) {
		this.place = place;
	}

	public void setTicketType(TicketType ticketType) {
		this.ticketType = ticketType;
	}

	public void setSos(boolean sos) {
		this.sos = sos;
	}

	/**
	 * Stores the caller's array as given; later changes to that array show through getPriceAddons.
	 */
	public void setPriceAddons(int[] priceAddons) {
		this.priceAddons = priceAddons;
	}

	public int getStatus() {
		return status;
	}

	public void setPickupLon(double pickupLon) {
		this.pickupLon = pickupLon;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setPickupTime(long pickupTime) {
		this.pickupTime = pickupTime;
	}

	public void setPassengerNote(String passengerNote) {
		this.passengerNote = passengerNote;
	}

	public void setOwnSos(boolean ownSos) {
		this.ownSos = ownSos;
	}

	


	public String getPassengerNote() {
		return passengerNote;
	}

	public void setDropLat(double dropLat) {
		this.dropLat = dropLat;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDispatchTime(long dispatchTime) {
		this.dispatchTime = dispatchTime;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
	

	public void setDropLon(double dropLon) {
		this.dropLon = dropLon;
	}

	public void setFixedPrice(int fixedPrice) {
		this.fixedPrice = fixedPrice;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public boolean isReadyForOrders()
	{
		// Codes 2, 7 and 14. Code 7 also makes isGone true.
		return status==2 || status==7 || status==14; 
	}

	public void setClientDiscount(double clientDiscount) {
		this.clientDiscount = clientDiscount;
	}

	
	
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean isActive()
	{
		// Only codes 0, 8, 100, 101 and 102 are inactive. Codes -1 and 9 both count as active,
		// although -1 shares code 0's text.
		return status != 8 
				&& status != 100 
				&& status != 101
				&& status != 0 
				
				
				&& status != 102;
	}
		
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		// A null argument or an object of another type is never equal.
		if (object == null || object instanceof PassengerOrder == false){
			result = false;
		}
		else{
			PassengerOrder other = (PassengerOrder) object;			
			// rideId, comment, bonusBalance, overprice and all four coordinates are not compared,
			// so two orders that differ only in those fields are equal.
			result = 
					// this[status, place]
					(this.status == other.status
					&& !(this.place == null && other.place != null) 
					&& !(this.place != null && other.place == null)
					&& !(this.place != null && other.place != null && !this.place.equals(other.place)) 					
					// this.destination must be the same
					&& !(this.destination == null && other.destination != null)
					&& !(this.destination != null && other.destination == null)
					&& !(this.destination != null && other.destination != null && !this.destination.equals(other.destination))
					// simple fields must be equal
					&& this.rating == other.rating 
					&& this.createdAt == other.createdAt 
					&& this.pickupTime == other.pickupTime 
					&& this.priority == other.priority 
					
					// this.passengerNote
					&& !(this.passengerNote == null && other.passengerNote != null) 
					&& !(this.passengerNote != null && other.passengerNote == null) 
					&& !(this.passengerNote != null && other.passengerNote != null && !this.passengerNote.equals(other.passengerNote))
					// simple fields must be equal
					&& this.dispatchTime == other.dispatchTime 
					&& this.ticketType == other.ticketType 
					&& this.hasSos() == other.hasSos()
					&& this.isOwnSos() == other.isOwnSos()
					
					&& this.getFixedPrice() == other.getFixedPrice()
					&& this.getBonuses() == other.getBonuses()
					&& this.getBalance() == other.getBalance()					

					// priceAddons must be equal
					&& !(this.priceAddons != null && other.getPriceAddons() == null)
					&& !(this.priceAddons == null && other.getPriceAddons() != null)
					&& java.util.Arrays.equals(this.priceAddons, other.getPriceAddons())
					// city must be equal
					&& !(this.city == null && other.city != null)
					&& !(this.city != null && other.city == null)
					&& !(this.city != null && other.city != null && !this.city.equals(other.city))
					// street
					&& !(this.street == null && other.street != null)
					&& !(this.street != null && other.street == null)
					&& !(this.street != null && other.street != null && !this.street.equals(other.street))
					// house
					&& !(this.house == null && other.house != null)
					&& !(this.house != null && other.house == null)
					&& !(this.house != null && other.house != null && !this.house.equals(other.house))
					// fares are equal within a small tolerance
					&& !(java.lang.Math.abs(this.clientDiscount-other.clientDiscount) > 1e-06)
					&& this.serviceOverprice == other.serviceOverprice
					&& this.getAnnouncementCount() == other.getAnnouncementCount()					
					);
		}
		
		// Every String field is null-safe here: two nulls match, and one null against a value does
		// not.
		return result;
	}

	public void setBonuses(int bonuses) {
		this.bonuses = bonuses;
	}  

	public void setStreet(String street) {
		this.street = street;
	}
 

	/**
	 * Codes -1, 0 and 1. A new order from the no-arg constructor is idle.
	 */
	public boolean isIdle() {
		return (status == -1)
				||(status == 0)
				|| (status == 1);
	}

	public void setBonusBalance(int bonusBalance) {
		this.bonusBalance = bonusBalance;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	/**
	 * Covers exactly the union of isEnRoute (4, 5) and isInProgress (6, 11, 12, 13, 15).
	 */
	public boolean isOnTrip() {
		return (status == 12)
				|| (status == 11)
		
				|| (status == 13)
				|| (status == 5)
				|| (status == 6)
				|| (status == 4)
				|| (status == 15);
	}

	public void setAnnouncementCount(int announcementCount) {
		this.announcementCount = announcementCount;
	}

	/**
	 * Unlike isOnTrip, this leaves out 4 and 5, which isEnRoute reports.
	 */
	public boolean isInProgress() {
		return (status == 12)
				|| (status == 11)
				|| (status == 13)
				|| (status == 6)
				|| (status == 15);
	}

	public void setOverprice(int overprice) {
		this.overprice = overprice;
	}

	public boolean isEnRoute() {
		// Codes 4 and 5 only. Both are also inside isOnTrip.
		return (status == 4)
				|| (status == 5);
	}

	public void setServiceOverprice(int serviceOverprice) {
		this.serviceOverprice = serviceOverprice;
	}

	public boolean isInTransit() {
		// Only code 15, which isInProgress and isOnTrip also include.
		return (status == 15);
	}

	public void setRideId(int rideId) {
		this.rideId = rideId;
	}
	
	public boolean isConfirming(){
		// Only code 3, which none of the trip or idle predicates include.
		return status==3;
	}
	
	public long getCreatedAt(){
		return createdAt;
	}

	public int getFixedPrice() {
		return fixedPrice;
	}

	public int getPriority() {
		return priority;
	}

	public long getPickupTime() {
		return pickupTime;
	}

	public boolean isTerminated() {
		// 999 has no case in describeStatus, so toString shows the default text for it.
		return status == 999;
	}

	public boolean hasSos() {
		return sos;
	}

	public boolean isOwnSos() {
		return ownSos;
	}

	public float getBalance() {
		return balance;
	}

	public boolean isGone() {
		// Code 7, which isReadyForOrders also accepts.
		return  (status == 7);
	}
	
	public String toString()
	{
		// When createdAt is 0 or negative the time part is empty, so the result starts with a
		// space followed by the status text. Otherwise the time is formatted by
		// TimeFormatter.formatHourMinute.
		return ((getCreatedAt()>0?TimeFormatter.formatHourMinute(getCreatedAt()):"")+" "+describeStatus(getStatus()));
	}

	public boolean isBlocked() {
		// Only code 8. Code 9 has its own text in describeStatus but is not reported as blocked
		// here.
		return status == 8;
	}

	public String getDestination() {		
		return destination;
	}

	public double getPickupLat() {
		return this.pickupLat;
	}
	public double getPickupLon() {
		return this.pickupLon;
	}
	
	public double getDropLat() {
		return this.dropLat;
	}
	public double getDropLon() {
		return this.dropLon;
	}
}
