/*
 * Reports the given AppState with sendDeviceState on the worker thread. After the matching reply,
 * it returns the PassengerOrder built by findConflictForQuery.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.model.AppState;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class FareTask extends ApiTask {

	private AppState appState;

	public FareTask(Driver42aService service, String tag, AppState appState) {
		super(service, tag);
		this.appState = appState;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendDeviceState(appState);
		waitForResponse();
		// An error gives null, which onPostExecute hands to onFinished together with the stored
		// exception.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
