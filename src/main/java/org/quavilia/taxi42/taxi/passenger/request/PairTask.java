package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class PairTask extends ApiTask {

	private int first, second;

	public PairTask(Driver42aService service, String tag, int first, int second) {
		super(service, tag);
		this.first = first;
		this.second = second;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendTo(first, second);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
