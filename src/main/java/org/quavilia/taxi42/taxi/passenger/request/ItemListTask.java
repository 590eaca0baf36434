/*
 * Asks for sendAcquiringBalance and reads the reply in one of two ways. A reply that starts with
 * state becomes a PassengerOrder; any other reply is parsed into the list that getAccounts
 * returns.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Account;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class ItemListTask extends ApiTask {

	private List<Account> accounts;

	public ItemListTask(Driver42aService service, String tag) {
		super(service, tag);
	}

	@Override
	public PassengerOrder compute() {
		response = null;
		requestId = api.sendAcquiringBalance();
		waitForResponse();
		if (response != null && !isCancelled()) {
			// accounts stays null on this path, so getAccounts returns a list only after a
			// non-state reply.
			if (PassengerDataParser.startsWithState(response) && !isCancelled()) {
				return AppConflictChecker.findConflictForQuery(service, response);
			}
			// A fresh list is made on each run. compute returns null on this path, so listeners
			// read the result through getAccounts.
			accounts = new ArrayList<Account>();
			PassengerDataParser.parseAccounts(response, accounts);
		}
		return null;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

}
