/*
 * Sends sendAcceptOrder with the arrival minutes and returns the PassengerOrder that
 * findConflictForQuery builds from the matching reply. arrivalMinutes is protected, so subclasses
 * can read it.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class PageTask extends ApiTask {

	protected int arrivalMinutes;

	public PageTask(Driver42aService service, String tag, int arrivalMinutes) {
		super(service, tag);
		this.arrivalMinutes = arrivalMinutes;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendAcceptOrder(arrivalMinutes);
		waitForResponse();
		// Null on cancel, timeout or error.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
