/*
 * Sends sendRequest with driverRequestId and remark, then turns the reply that carries the same
 * request id into a PassengerOrder.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class NamedLimitTask extends ApiTask {

	private int driverRequestId;
	private String remark;

	public NamedLimitTask(Driver42aService service, String tag, int driverRequestId,
			String remark) {
		super(service, tag);
		this.driverRequestId = driverRequestId;
		this.remark = remark;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendRequest(driverRequestId, remark);
		waitForResponse();
		// If the task was cancelled, for example by the timeout in waitForResponse, the reply is
		// ignored and null is returned.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
