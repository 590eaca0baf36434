/*
 * Runs one server request as an Android AsyncTask and reports its outcome to TaskListeners.
 * onPreExecute registers the task with the service connection and calls onStarted. doInBackground
 * then runs the subclass's compute, which sends a request, keeps its id in requestId and calls
 * waitForResponse. onResponse or onError fills response or exception, and either one ends the
 * wait. onPostExecute passes the order and exception to onFinished, while a cancel leads to
 * onCancelled instead; both paths unregister the task and clear the listeners.
 */
package org.quavilia.taxi42.taxi.passenger.request;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.ServerApi;
import org.quavilia.taxi42.taxi.passenger.net.ClientListener;
import org.quavilia.taxi42.taxi.passenger.net.ResponseListener;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public abstract class ApiTask extends AsyncTask implements ResponseListener {

	protected Driver42aService service = null;
	protected String tag = null;
	protected long requestId = 0;
	/**
	 * Volatile because callbacks write response and exception while waitForResponse reads them in
	 * its loop.
	 */
	protected volatile String response = null;
	protected volatile Exception exception = null;
	private ClientListener manager = null;
	private List<TaskListener> listeners = new ArrayList<TaskListener>();
	protected ServerApi api = null;
	/**
	 * Zero or less means waitForResponse waits with no time limit.
	 */
	protected long timeoutMillis = 0;
	protected boolean timedOut = false;
	protected boolean finished = false;

	public ApiTask(Driver42aService service, String tag) {
		this.service = service;
		this.tag = tag;
		this.manager = service.getConnection();
		api = new ServerApi(service, 0);
	}

	public abstract PassengerOrder compute();

	/**
	 * Any exception thrown by compute is stored in exception and the result becomes null.
	 */
	protected PassengerOrder runCompute(String... params) {
		try {
			return compute();
		} catch (Exception ex) {
			exception = ex;
		}
		return null;

	}

	@Override
	public void onResponse(long requestId, String response) {
		System.out.println("Resonse get for id: "+requestId+": "+response);
		// Replies to other requests on the shared connection are ignored.
		if (this.requestId == requestId) {
			this.response = response;
		}
	}

	@Override
	public void onError(String comment) {
		// Not matched against requestId, so any error reported while the task is registered ends
		// its wait.
		exception = new Exception(comment);
	}

	public void addListener(TaskListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	

	protected void deliver(PassengerOrder order) {
		if (manager != null) {
			manager.removeListener(this);
			if (listeners.size() > 0) {
				// Iterates over a copy so listeners can change the list during callbacks. A
				// throwing listener does not stop the others, and clearing the list means each
				// listener hears the result once.
				for (TaskListener l : new ArrayList<TaskListener>(listeners)) {
					try {
						l.onFinished(this, order, exception);
					} catch (Exception ex) {
					}
				}
				listeners.clear();
			}
		}
	}

	// Blocks until the response arrives, the task is cancelled or the timeout passes
	protected void waitForResponse() {
		long startTime = System.currentTimeMillis();
		// Checks every 50 ms. With timeoutMillis 2000 and no reply, timedOut is set after about 2
		// s and cancel(true) interrupts the sleep, which ends the loop.
		while (!isCancelled() && response == null && exception == null) {
			if (timeoutMillis > 0
					&& System.currentTimeMillis() - startTime > timeoutMillis) {
				timedOut = true;
				cancel(true);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				break;
			}
		}
	}

	public String getTag() {
		return tag;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runCompute();
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	protected void onCancelled() {
		if (manager != null) {
			manager.removeListener(this);
			if (listeners.size() > 0) {
				for (TaskListener l : new ArrayList<TaskListener>(listeners)) {
					try {
						l.onCancelled(this);
					} catch (Exception ex) {
					}
				}
				listeners.clear();
			}
			// Clears the id so a late reply to it no longer matches.
			if (requestId != 0) {
				requestId = 0;
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		deliver((PassengerOrder) result);
	}

	@Override
	public void onPreExecute() {
		if (manager != null) {
			manager.addListener(this);
			if (listeners.size() > 0) {
				for (TaskListener l : new ArrayList<TaskListener>(listeners)) {
					l.onStarted(this);
				}
			}
		}
	}

	public interface TaskListener {

		/**
		 * Executed on the UI thread just before this operation will be executed
		 **/
		public void onStarted(ApiTask task);

		/**
		 * Executed on the UI thread when this operation has finished.
		 **/
		public void onFinished(ApiTask task, PassengerOrder order, Exception ex);

		/**
		 * Executed on the UI thread if this operation gets cancelled.
		 **/
		public void onCancelled(ApiTask task);
	}
}
