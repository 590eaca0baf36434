package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class LimitTask extends ApiTask {

	private int limit;

	public LimitTask(Driver42aService service, String tag, int limit) {
		super(service, tag);
		this.limit = limit;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendOn(limit);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
