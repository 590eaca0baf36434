/*
 * Sends sendDirectionsClear, which takes no arguments, and converts the matching reply into a
 * PassengerOrder. The constructor's flag is kept only for getFlag.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class FlagTask extends ApiTask {

	private boolean flag;

	public FlagTask(Driver42aService service, String tag, boolean flag) {
		super(service, tag);
		this.flag = flag;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendDirectionsClear();
		waitForResponse();
		// Null after a cancel, timeout or error.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

	public boolean getFlag() {
		return flag;
	}

}
