/*
 * Sends the town, street and house of a Direction through sendDirection and returns the
 * PassengerOrder built from the matching reply.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.Direction;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ParamsTask extends ApiTask {

	private Direction direction;

	public ParamsTask(Driver42aService service, String tag, Direction direction) {
		super(service, tag);
		this.direction = direction;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		// The getters run on the worker thread, so a null direction throws here and runCompute
		// stores the exception for onFinished.
		requestId = api.sendDirection(direction.getTown(), direction.getStreet(), direction.getHouse());
		waitForResponse();
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
