package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.Direction;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ParamsTask extends ApiTask {

	private Direction params;

	public ParamsTask(Driver42aService service, String tag, Direction params) {
		super(service, tag);
		this.params = params;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendDirection(params.getTown(), params.getStreet(), params.getHouse());
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
