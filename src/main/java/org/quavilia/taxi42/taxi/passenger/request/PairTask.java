/*
 * Sends orderId and arrivalMinutes through sendTo and converts the reply to that request into a
 * PassengerOrder using findConflictForQuery.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class PairTask extends ApiTask {

	private int orderId, arrivalMinutes;

	public PairTask(Driver42aService service, String tag, int orderId, int arrivalMinutes) {
		super(service, tag);
		this.orderId = orderId;
		this.arrivalMinutes = arrivalMinutes;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendTo(orderId, arrivalMinutes);
		waitForResponse();
		// onResponse filters out other replies on the connection, so only this request's reply
		// reaches this point.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
