/*
 * Sends a payment for accountId and amount through sendPayment and keeps the rurl, pareq, termurl
 * and uid values of the reply for the getters. A reply that starts with state is also turned into
 * a PassengerOrder.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class RedirectTask extends ApiTask {

	private String rurl;
	private String pareq;
	private String termUrl;
	private String uid;
	private String accountId;
	private double amount;

	public RedirectTask(Driver42aService service, String tag, String accountId,
			double amount) {
		super(service, tag);
		this.accountId = accountId;
		this.amount = amount;
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendPayment(accountId, amount);
		waitForResponse();
		if (response != null && !isCancelled()) {
			Map<String, String> map = PassengerDataParser.toMap(response);
			// A null or empty map returns before any field is set, so every getter returns null.
			if (map==null || map.isEmpty()){
				return null;
			}
			rurl = map.get("rurl");
			pareq = map.get("pareq");
			termUrl = map.get("termurl");
			uid = map.get("uid");
			// The fields are filled first, so they can be read whichever way the method returns.
			if (PassengerDataParser.startsWithState(response)) {
				return AppConflictChecker.findConflictForQuery(service, response);
			}
		}
		return null;
	}

	public String getRurl() {
		return rurl;
	}

	public String getPareq() {
		return pareq;
	}

	public String getTermUrl() {
		return termUrl;
	}

	public String getUid() {
		return uid;
	}

}
