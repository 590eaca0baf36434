package org.quavilia.taxi42.taxi.passenger;

import org.quavilia.taxi42.model.TicketType;
import org.quavilia.taxi42.taxi.passenger.util.TimeFormatter;

public class PassengerOrder {
	private String street, house;
	
	private double fare;
	private int etaMinutes;
	
	private String clientName;
	private int rating;
	private String passengerNote;
	private long createdAt;
	private int priority;
	private TicketType driver;
	private long pickupTime;
	private long dispatchTime;
	private boolean prepaid, cardPayment;
	private float distanceKm;
	private String notes;
	
	private double pickupLat, pickupLon, dropLat, dropLon;

	
	private int[] stops;
	
	private int passengerCount;
	private int luggageCount;
	private String comment;
	private int childSeats;
	private int score;
	private int vehicleClass;
	
	private String city;
	
	
	private int assignedId=-1;
	



	private int status;
	
	
	
	public PassengerOrder() {
	}
	
	public PassengerOrder(int status) {
		super();
		this.status = status;
	}

	// Human-readable text for a status code
	public static String describeStatus(int code)
	{
		String status="Неопознанное состояние";
		switch (code)
		{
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
	
	
	
	
	public int[] getStops() {
		return stops;
	}
	

	public int getPassengerCount() {
		return passengerCount;
	}

	public int getLuggageCount() {
		return luggageCount;
	}

	public String getComment() {
		return comment;
	}

	public int getChildSeats() {
		return childSeats;
	}
	
	public int getScore() {
		return score;
	}

	public boolean hasCompleteAddress() {
		boolean street = this.city==null || "".equals(city) || this.street==null || "".equals(this.street) || this.house==null || "".equals(this.house);
		return !street;
	}
	
	public Direction toAddress() {
		return !hasCompleteAddress()?null:new Direction(city, street, house);
	}
	

	
	public boolean isAssigned() {
		return assignedId>=0;
	}

	public double getFare() {
		return fare;
	}
	

	
	public int getVehicleClass() {
		return vehicleClass;
	}

	public int getEtaMinutes() {
		return etaMinutes;
	}

	public boolean hasPickupCoords() {
		return pickupLat!=0 && pickupLon!=0;
	}
	public boolean hasDropCoords() {
		return dropLat!=0 && dropLon!=0;
	}

	public String getClientName() {
		return clientName;
	}

	public void setPickupLat(double pickupLat) {
		this.pickupLat = pickupLat;
	}

	public void setDistanceKm(float distanceKm) {
		this.distanceKm = distanceKm;
	}


	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setDriver(TicketType driver) {
		this.driver = driver;
	}

	public void setPrepaid(boolean prepaid) {
		this.prepaid = prepaid;
	}

	public void setStops(int[] stops) {
		this.stops = stops;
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

	public void setCardPayment(boolean cardPayment) {
		this.cardPayment = cardPayment;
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

	public void setNotes(String notes) {
		this.notes = notes;
	}
	

	public void setDropLon(double dropLon) {
		this.dropLon = dropLon;
	}

	public void setAssignedId(int assignedId) {
		this.assignedId = assignedId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public boolean isReadyForOrders()
	{
		return status==2 || status==7 || status==14; 
	}

	public void setFare(double fare) {
		this.fare = fare;
	}

	
	
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean isActive()
	{
		return status != 8 
				&& status != 100 
				&& status != 101
				&& status != 0 
				
				
				&& status != 102;
	}
		
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object instanceof PassengerOrder == false){
			result = false;
		}
		else{
			PassengerOrder other = (PassengerOrder) object;			
			result = 
					// this[status, clientName]
					(this.status == other.status
					&& !(this.clientName == null && other.clientName != null) 
					&& !(this.clientName != null && other.clientName == null)
					&& !(this.clientName != null && other.clientName != null && !this.clientName.equals(other.clientName)) 					
					// this.notes must be the same
					&& !(this.notes == null && other.notes != null)
					&& !(this.notes != null && other.notes == null)
					&& !(this.notes != null && other.notes != null && !this.notes.equals(other.notes))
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
					&& this.driver == other.driver 
					&& this.isPrepaid() == other.isPrepaid()
					&& this.isCardPayment() == other.isCardPayment()
					
					&& this.getAssignedId() == other.getAssignedId()
					&& this.getPassengerCount() == other.getPassengerCount()
					&& this.getDistanceKm() == other.getDistanceKm()					

					// stops must be equal
					&& !(this.stops != null && other.getStops() == null)
					&& !(this.stops == null && other.getStops() != null)
					&& java.util.Arrays.equals(this.stops, other.getStops())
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
					&& !(java.lang.Math.abs(this.fare-other.fare) > 1e-06)
					&& this.vehicleClass == other.vehicleClass
					&& this.getChildSeats() == other.getChildSeats()					
					);
		}
		
		return result;
	}

	public void setPassengerCount(int passengerCount) {
		this.passengerCount = passengerCount;
	}  

	public void setStreet(String street) {
		this.street = street;
	}
 

	public boolean isIdle() {
		return (status == -1)
				||(status == 0)
				|| (status == 1);
	}

	public void setLuggageCount(int luggageCount) {
		this.luggageCount = luggageCount;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public boolean isOnTrip() {
		return (status == 12)
				|| (status == 11)
		
				|| (status == 13)
				|| (status == 5)
				|| (status == 6)
				|| (status == 4)
				|| (status == 15);
	}

	public void setChildSeats(int childSeats) {
		this.childSeats = childSeats;
	}

	public boolean isInProgress() {
		return (status == 12)
				|| (status == 11)
				|| (status == 13)
				|| (status == 6)
				|| (status == 15);
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isEnRoute() {
		return (status == 4)
				|| (status == 5);
	}

	public void setVehicleClass(int vehicleClass) {
		this.vehicleClass = vehicleClass;
	}

	public boolean isInTransit() {
		return (status == 15);
	}

	public void setEtaMinutes(int etaMinutes) {
		this.etaMinutes = etaMinutes;
	}
	
	public boolean isConfirming(){
		return status==3;
	}
	
	public long getCreatedAt(){
		return createdAt;
	}

	public int getAssignedId() {
		return assignedId;
	}

	public int getPriority() {
		return priority;
	}

	public long getPickupTime() {
		return pickupTime;
	}

	public boolean isTerminated() {
		return status == 999;
	}

	public boolean isPrepaid() {
		return prepaid;
	}

	public boolean isCardPayment() {
		return cardPayment;
	}

	public float getDistanceKm() {
		return distanceKm;
	}

	public boolean isGone() {
		return  (status == 7);
	}
	
	public String toString()
	{
		return ((getCreatedAt()>0?TimeFormatter.formatHourMinute(getCreatedAt()):"")+" "+describeStatus(getStatus()));
	}

	public boolean isBlocked() {
		return status == 8;
	}

	public String getNotes() {		
		return notes;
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
