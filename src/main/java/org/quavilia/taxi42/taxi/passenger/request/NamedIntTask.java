/*
 * Sends sum to recipient via sendTransfer, then blocks in waitForResponse until the matching
 * reply, an error, a cancel or the timeout. The reply is mapped through findConflictForQuery.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class NamedIntTask extends ApiTask {

	private String recipient;
	private int sum;

	public NamedIntTask(Driver42aService service, String tag, String recipient,
			int sum) {
		super(service, tag);
		this.recipient = recipient;
		this.sum = sum;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendTransfer(recipient, sum);
		waitForResponse();
		// Returns null unless a reply arrived before any cancel.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
