package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class PageTask extends ApiTask {

	protected int pageNumber;

	public PageTask(Driver42aService service, String tag, int pageNumber) {
		super(service, tag);
		this.pageNumber = pageNumber;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendAcceptOrder(pageNumber);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
