/*
 * Requests sendOrderStatus for one status id and builds a PassengerOrder from the reply.
 * getStatusId returns that id, for example to a TaskListener that receives the task in onFinished.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class CountTask extends ApiTask {

	private int statusId;

	public CountTask(Driver42aService service, String tag, int statusId) {
		super(service, tag);
		this.statusId = statusId;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendOrderStatus(statusId);
		waitForResponse();
		// Null on timeout, cancel or error.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

	public int getStatusId() {
		return statusId;
	}

}
