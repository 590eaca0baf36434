package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class NamedIntTask extends ApiTask {

	private String name;
	private int number;

	public NamedIntTask(Driver42aService service, String tag, String name,
			int number) {
		super(service, tag);
		this.name = name;
		this.number = number;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = guard.sendTransfer(name, number);
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
