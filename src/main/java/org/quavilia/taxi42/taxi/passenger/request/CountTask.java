package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class CountTask extends ApiTask {

	private int count;

	public CountTask(Driver42aService service, String tag, int count) {
		super(service, tag);
		this.count = count;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendOrderStatus(count);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

	public int getCount() {
		return count;
	}

}
