/*
 * Sends sendCallClient and returns the PassengerOrder that findConflictForQuery builds from the
 * reply with the same request id.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ProfileTask extends ApiTask {

	public ProfileTask(Driver42aService service, String tag) {
		super(service, tag);
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendCallClient();
		waitForResponse();
		// Null if the task was cancelled or got no reply.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
