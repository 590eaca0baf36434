package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class KeyedTask extends ApiTask {

	private String key;
	private int limit;

	public KeyedTask(Driver42aService service, String tag, String key,
			int limit) {
		super(service, tag);
		this.key = key;
		this.limit = limit;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendBankTransfer(key, limit);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
