/*
 * Transfers the given bonuses to recipient through sendBonusTransfer and returns the
 * PassengerOrder that findConflictForQuery makes from the reply with the same id.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class KeyedTask extends ApiTask {

	private String recipient;
	private int bonuses;

	public KeyedTask(Driver42aService service, String tag, String recipient,
			int bonuses) {
		super(service, tag);
		this.recipient = recipient;
		this.bonuses = bonuses;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendBonusTransfer(recipient, bonuses);
		waitForResponse();
		// Null when the wait ended without a usable reply.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
