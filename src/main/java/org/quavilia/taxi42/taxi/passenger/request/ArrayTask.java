package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ArrayTask extends ApiTask {

	private int[] values;

	public ArrayTask(Driver42aService service, String tag, int[] values) {
		super(service, tag);
		this.values = values;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendPriceAddons(values);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
