/*
 * Sends the stored price addon ids through sendPriceAddons and turns the matching reply into a
 * PassengerOrder via findConflictForQuery.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ArrayTask extends ApiTask {

	private int[] priceAddonIds;

	public ArrayTask(Driver42aService service, String tag, int[] priceAddonIds) {
		super(service, tag);
		this.priceAddonIds = priceAddonIds;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendPriceAddons(priceAddonIds);
		waitForResponse();
		// A timeout, cancel or error leaves no usable reply, so null is returned.
		if (response != null && !isCancelled()) {
			return AppConflictChecker.findConflictForQuery(service, response);
		}
		return null;
	}

}
