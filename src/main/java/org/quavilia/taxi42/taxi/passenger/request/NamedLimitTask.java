package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class NamedLimitTask extends ApiTask {

	private int limit;
	private String name;

	public NamedLimitTask(Driver42aService service, String tag, int limit,
			String name) {
		super(service, tag);
		this.limit = limit;
		this.name = name;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendRequest(limit, name);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
