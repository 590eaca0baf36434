package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class RequestFactory extends ApiTask {

	protected RequestFactory() {
		super(null, null);
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendCm();
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
