package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class DistanceTask extends ApiTask {
	
	private int distance;

	public DistanceTask(Driver42aService service, String tag, int distance) {
		super(service, tag);
		this.distance = distance;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendBonusToBalance(distance);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
