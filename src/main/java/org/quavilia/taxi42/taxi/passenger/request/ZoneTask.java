/*
 * Applies the period with sendApplyNoCommissionPeriod and turns a reply into a PassengerOrder only
 * when it starts with state.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ZoneTask extends ApiTask {

	private int periodId;

	public ZoneTask(Driver42aService service, String tag, int periodId) {
		super(service, tag);
		this.periodId = periodId;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendApplyNoCommissionPeriod(periodId);
		waitForResponse();
		if (response != null && !isCancelled()) {
			// Any other reply gives a null order with no exception set.
			if (PassengerDataParser.startsWithState(response)) {
				return AppConflictChecker.findConflictForQuery(service, response);
			}
		}
		return null;
	}

}
