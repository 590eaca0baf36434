/*
 * Uploads the photo string with sendCarPhoto and converts the reply that carries the same request
 * id into a PassengerOrder.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class StringTask extends ApiTask {

	private String photo;

	public StringTask(Driver42aService service, String tag, String photo) {
		super(service, tag);
		this.photo = photo;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendCarPhoto(photo);
		waitForResponse();
		// Null when the wait ended by cancel, timeout or error.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
