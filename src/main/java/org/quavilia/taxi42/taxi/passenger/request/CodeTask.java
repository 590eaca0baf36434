package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class CodeTask extends ApiTask {

	private int code;

	public CodeTask(Driver42aService service, String tag, int code) {
		super(service, tag);
		this.code = code;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendStatus(code);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
