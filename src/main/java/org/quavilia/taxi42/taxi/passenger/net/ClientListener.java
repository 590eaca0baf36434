package org.quavilia.taxi42.taxi.passenger.net;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Keeps the connection to the dispatch server: queues the requests, hands them to the ConnectionWorker
// one at a time and passes every response to all its listeners.
public class ClientListener implements Runnable {

    private ConnectionWorker worker;
    private List<ResponseListener> listeners = new CopyOnWriteArrayList<ResponseListener>();
    private LinkedList<RequestInfo> queue = new LinkedList<RequestInfo>();
    private StatusListener statusListener = null;
    private long lastId = 0;
    private volatile boolean running = true;

    public ClientListener(Endpoint[] hosts, Connector connector) {
        worker = new ConnectionWorker(this, connector, hosts);
    }

    public synchronized long send(String query, int group) {
        RequestInfo requestInfo = new RequestInfo(++lastId, query, group);
        queue.add(requestInfo);
        return requestInfo.id;
    }

    public void addListener(ResponseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResponseListener listener) {
        listeners.remove(listener);
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void removeStatusListener(StatusListener listener) {
        if (statusListener == listener) {
            statusListener = null;
        }
    }

    public int getStatus() {
        return worker.getStatus();
    }

    public boolean isConnected() {
        int status = getStatus();
        return status == 2 || status == 3;
    }

    public void stop() {
        running = false;
        worker.stop();
    }

    void onStatus(int code) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatus(code);
        }
    }

    void onResponse(long id, String response) {
        for (ResponseListener listener : listeners) {
            listener.onResponse(id, response);
        }
    }

    @Override
    public void run() {
        new Thread(worker).start();
        while (running) {
            RequestInfo next = null;
            synchronized (this) {
                if (worker.isReady() && !queue.isEmpty()) {
                    next = queue.removeFirst();
                }
            }
            if (next != null) {
                worker.setPendingRequest(next);
                try {
                    worker.sendPendingRequest();
                } catch (IOException ex) {
                    // the worker reconnects and sends the pending request again
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }
}
