/*
 * Sends the reason code through sendRefuseOrder and returns the PassengerOrder built from the
 * matching reply.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class IntegerTask extends ApiTask {

	private int reason;

	public IntegerTask(Driver42aService service, String tag, Integer reason) {
		super(service, tag);
		// Unboxing the Integer means a null reason throws NullPointerException here, in the
		// constructor.
		this.reason = reason;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendRefuseOrder(reason);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
