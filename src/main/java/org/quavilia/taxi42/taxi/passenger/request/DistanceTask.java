/*
 * Sends the bonus amount through sendBonusToBalance, waits for the matching reply and returns the
 * PassengerOrder that findConflictForQuery derives from it.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class DistanceTask extends ApiTask {
	
	private int bonuses;

	public DistanceTask(Driver42aService service, String tag, int bonuses) {
		super(service, tag);
		this.bonuses = bonuses;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendBonusToBalance(bonuses);
		waitForResponse();
		// Null is returned when no reply came before a cancel, a timeout or an error.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
