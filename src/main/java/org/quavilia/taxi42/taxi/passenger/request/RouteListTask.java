/*
 * Requests sendNoCommissionPeriods. A reply that starts with state becomes a PassengerOrder; any
 * other reply is parsed into the TripInfo list that getPeriods returns.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import java.util.List;

import org.quavilia.taxi42.model.TripInfo;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class RouteListTask extends ApiTask{
	
	private List<TripInfo> periods;

	public RouteListTask(Driver42aService service, String tag) {
		super(service, tag);
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendNoCommissionPeriods();
		waitForResponse();
		if (response != null && !isCancelled()) {
			// periods stays null on this path and after a cancel or timeout, so callers of
			// getPeriods must handle null.
			if (PassengerDataParser.startsWithState(response)) {
				return AppConflictChecker.findConflictForQuery(service, response);
			}
			periods = PassengerDataParser.parseCommissionPeriods(response);
		}
		return null;
	}

	public List<TripInfo> getPeriods() {
		return periods;
	}
	

}
