/*
 * Runs a loop that asks the server for state about every five seconds and posts the result to the
 * service. run registers the task for responses on the shared connection. onResponse matches each
 * reply to stateRequestId or soundsRequestId. A state reply becomes a PassengerOrder via
 * findConflict; when it holds sncnt, sound notifications are also requested, and their values are
 * posted as a list. enter and exit bracket periods of other work: while depth is above zero, no
 * state is sent and replies are dropped.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.ServerApi;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.net.ClientListener;
import org.quavilia.taxi42.taxi.passenger.net.ResponseListener;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class PollingTask implements Runnable, ResponseListener {

	private Driver42aService service;
	private volatile boolean running = false;
	private ClientListener manager;
	private long stateRequestId = 0;
	private long soundsRequestId = 0;
	/**
	 * Counts enter calls not yet matched by exit; exit keeps it at zero or above.
	 */
	private int depth = 0;
	private ServerApi api = null;

	public PollingTask(Driver42aService service) {
		this.service = service;
		this.manager = service.getConnection();
		api = new ServerApi(service, 1);
	}

	public void stop() {
		manager.removeListener(this);
		this.running = false;
	}

	@Override
	public void onResponse(long requestId, String response) {
		// The id is reset before processing, so a repeated reply with the same id is handled only
		// once.
		if (soundsRequestId == requestId) {
			soundsRequestId = 0;
			if (running && !isBusy()) {
				LinkedHashMap<String, String> sounds = new LinkedHashMap<String, String>();
				PassengerDataParser.parseKeyValues(response, sounds);
				if (sounds.isEmpty()) {
					return;
				}
				List<String> soundsList = new ArrayList<String>();
				// LinkedHashMap keeps the order the parser inserted, so the posted values follow
				// that order and the keys are dropped.
				for (String key : sounds.keySet()) {
					String val = sounds.get(key);
					soundsList.add(val);
				}
				service.postSounds(soundsList);
			}
		}

		if (stateRequestId == requestId) {
			stateRequestId = 0;
			// A reply that does not start with state is ignored, but stateRequestId has already
			// been cleared.
			if (PassengerDataParser.startsWithState(response)) {
				if (running && !isBusy()) {
					Map<String, String> state = PassengerDataParser.toMap(response);
					if (state.containsKey("sncnt")) {
						soundsRequestId = api.sendSoundNotifications();
					}
					PassengerOrder order = AppConflictChecker.findConflict(service, state);
					service.postState(order);
				}
			}

		}

	}

	@Override
	public void onError(String comment) {

	}

	public void enter() {
		depth++;
		// Dropping the id means a state reply already in flight is ignored when it arrives.
		stateRequestId = 0;
	}

	public void exit() {
		if (api != null) {
			// Copies the service's current credentials into api so that later polls use them.
			api.setLogin(service.getCallName());
			api.setPassword(service.getPassword());
		}
		depth--;
		if (depth < 0) {
			depth = 0;
		}
	}

	public boolean isBusy() {
		return depth > 0;
	}

	@Override
	public void run() {
		running = true;
		try {
			manager.addListener(this);
			int i = 0;
			while (running) {
				// the state is requested on every fifth pass of roughly one second
				if (!isBusy() && i % 5 == 0 && manager.isConnected()
						&& service.isCredentialsSet()) {
					stateRequestId = api.sendState();
				}
				// The pause is split into 100 ms steps, so stop takes effect within about 100 ms.
				for (int j = 0; j < 10 && running; j++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt ends only this pause; the outer loop continues while
						// running is true.
						break;
					}
				}
				i++;
			}
		} finally {
			manager.removeListener(this);
			// Reached when the loop exits by an exception; stop then clears running.
			if (running) {
				stop();
			}
		}
	}

}
