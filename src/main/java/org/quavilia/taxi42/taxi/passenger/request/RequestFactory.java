/*
 * Sends sendCm and maps the matching reply to a PassengerOrder. The constructor is protected, so
 * instances come only from subclasses or this package.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class RequestFactory extends ApiTask {

	protected RequestFactory(Driver42aService service, String tag) {
		super(service, tag);
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendCm();
		waitForResponse();
		// Null on cancel or when no reply came.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
