package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ZoneTask extends ApiTask {

	private int zone;

	public ZoneTask(Driver42aService service, String tag, int zone) {
		super(service, tag);
		this.zone = zone;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendApplyNoCompareds(zone);
		waitForResponse();
		if (response != null && !isCancelled()) {
			if (PassengerDataParser.startsWithState(response)) {
				return AppConflictChecker.findConflictForQuery(service, response);
			}
		}
		return null;
	}

}
