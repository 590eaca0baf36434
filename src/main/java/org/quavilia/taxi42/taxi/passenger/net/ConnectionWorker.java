/*
 * Keeps one framed request/response connection alive on its own thread and forwards each decoded
 * response to the listener. On a connect failure it moves on to the next endpoint in the list. At
 * most one request is pending: the loop writes it as "[id]request" after connecting, and a
 * response carrying the same id clears it. A watchdog resets the connection if no response arrives
 * within two minutes. When the read loop ends or fails, the channel is dropped, so the outer loop
 * reconnects and sends the still-pending request again. Shared fields are guarded by lock, and
 * status codes are 1 connecting, 2 waiting, 3 reading.
 */
package org.quavilia.taxi42.taxi.passenger.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.quavilia.taxi42.framing.Frame;

public class ConnectionWorker implements Runnable {

    private int status;
    private boolean active;
    /**
     * At most one watchdog is tracked; it is replaced or cancelled only under lock.
     */
    private Watchdog watchdog = null;
    private Object lock = new Object();
    private Connector connector = null;
    private Endpoint[] hosts = null;
    private Channel channel = null;
    /**
     * Kept across reconnects, so the next attempt starts at the endpoint after the last one that
     * failed.
     */
    private int hostIndex = 0;
    private StringBuilder buffer = new StringBuilder();
    private RequestInfo pendingRequest = null;
    private ClientListener listener;

    public ConnectionWorker(ClientListener listener, Connector connector, Endpoint[] hosts) {
        this.listener = listener;
        this.connector = connector;
        this.hosts = hosts;
    }

    private void cancelWatchdog() {
        synchronized (lock) {
            if (watchdog != null) {
                watchdog.cancel();
                watchdog = null;
            }
        }
    }

    private void startWatchdog() {
        synchronized (lock) {
            if (watchdog != null) {
                watchdog.cancel();
                watchdog = null;
            }

            watchdog = new Watchdog();
            new Thread(watchdog).start();
        }
    }

    /**
     * Closes the previous channel before each attempt and tries hosts[hostIndex]. On failure the
     * index advances cyclically (with 3 hosts, 2 wraps to 0), then the worker waits 2 s in 100 ms
     * slices so stop() ends the retries quickly. It returns on success or once inactive.
     */
    private void reconnect() {
        // 1: connecting
        setStatus(1);
        Channel channel = getChannel();
        while (true) {
            if (channel != null) {
                channel.close();
            }
            try {
                channel = connector.connect(hosts[hostIndex]);
                setChannel(channel);
            } catch (Exception ex) {
                if (hostIndex == hosts.length - 1) {
                    hostIndex = 0;
                } else {
                    hostIndex++;
                }
                int counter = 0;
                while (counter < 20 && isActive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                    counter++;
                }
                if (!isActive()) {
                    break;
                }
                continue;
            }
            break;
        }
        if (isActive()) {
            // 2: waiting
            setStatus(2);
        }
    }

    public void setStatus(int code) {
        synchronized (lock) {
            status = code;
        }
        // The listener is notified after the lock is released.
        listener.onStatus(code);
    }

    public void setChannel(Channel channel) {
        synchronized (lock) {
            this.channel = channel;
        }
    }

    public void setPendingRequest(RequestInfo requestInfo) {
        synchronized (lock) {
            pendingRequest = requestInfo;
        }
    }

    /**
     * Keeping the pending request (false) lets the next loop pass send it again over a new
     * channel.
     */
    public void reset(boolean removePendingRequest) {
        System.out.println("RESET. PENDING REQUEST WAS: " + getPendingRequest());
        cancelWatchdog();
        if (removePendingRequest) {
            setPendingRequest(null);
        }

        Channel channel = getChannel();
        if (channel != null) {
            System.out.println("CLOSING CI IS: " + channel.getInput());
            connector.disconnect(channel);
            setChannel(null);
        }
    }

    /**
     * Accepts a new request only while active, with nothing pending, and once connected (waiting
     * or reading).
     */
    public boolean isReady() {
        int status = getStatus();
        // 2: waiting, 3: reading
        return isActive() && getPendingRequest() == null && (status == 2 || status == 3);
    }

    /**
     * After a successful write the watchdog starts timing the reply. A failed write closes the
     * channel but keeps the request, then rethrows so run() reconnects.
     */
    public void sendPendingRequest() throws IOException {
        RequestInfo requestInfo = getPendingRequest();
        if (requestInfo != null) {
            System.out.println("SENDING PENDING REQUEST. ID: " + requestInfo.id + ", REQUEST: " + requestInfo.request);
            Channel channel = getChannel();
            try {
                buffer.setLength(0);
                buffer.append("[").append(requestInfo.id).append("]").append(requestInfo.request);
                channel.getOutput().write(Frame.wrap(buffer.toString()));
                channel.getOutput().flush();
                startWatchdog();
            } catch (Exception ex) {
                System.out.println("SEND PENDING REQUEST ERROR: " + ex.getMessage());
                reset(false);
                throw ex;
            }
        }
    }

    public void setActive(boolean active) {
        synchronized (lock) {
            this.active = active;
        }
    }

    public int getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    public Channel getChannel() {
        synchronized (lock) {
            return channel;
        }
    }

    public RequestInfo getPendingRequest() {
        synchronized (lock) {
            return pendingRequest;
        }
    }

    /**
     * Clearing active first makes the loops stop; the pending request is then dropped and the
     * channel closed.
     */
    public void stop() {
        setActive(false);
        reset(true);
    }

    @Override
    public void run() {
        if (!isActive()) {
            setActive(true);

            while (isActive()) {
                System.out.println("CONNECTING");
                // Reconnects only when no channel exists, as after reset or end of stream.
                if (getChannel() == null) {
                    reconnect();
                }
                System.out.println("WAITING");
                setStatus(2);
                try {
                    sendPendingRequest();
                    // Bytes are read into buf at offset, and each positive extractFrame result is
                    // taken as the length of one frame whose text is now in stringBuffer.
                    byte[] buf = new byte[1048576];
                    Arrays.fill(buf, (byte) 0);
                    StringBuffer stringBuffer = new StringBuffer();
                    long requestId;
                    if (isActive()) {
                        InputStream is = this.channel.getInput();
                        System.out.println("READ WAIT. IS: " + is);
                        setStatus(2);
                        int offset = 0;
                        int read;
                        while ((read = is.read(buf, offset, buf.length - offset)) > 0) {
                            offset += read;
                            int consumed;
                            while ((consumed = Frame.extractFrame(buf, stringBuffer)) > 0) {
                                // 3: reading
                                setStatus(3);
                                offset -= consumed;
                                String response = stringBuffer.toString();
                                requestId = 0;
                                System.out.println("RESPONSE GET. PENDING REQUEST: " + getPendingRequest() + ", RESPONSE IS: " + response);
                                // A response "[42]ok" yields id 42 and text "ok"; if there is no
                                // "]", or the id is not numeric, the id stays 0.
                                if (!"".equals(response)) {
                                    int pos = response.indexOf("]");
                                    if (pos != -1) {
                                        try {
                                            requestId = Long.parseLong(response.substring(1, pos));
                                        } catch (NumberFormatException ignore) {
                                        }
                                        response = response.substring(pos + 1);
                                    }
                                    RequestInfo requestInfo = getPendingRequest();
                                    // Only a matching id clears the pending request, but any
                                    // response cancels the watchdog.
                                    if (requestInfo != null && requestInfo.id == requestId) {
                                        setPendingRequest(null);
                                    }
                                    cancelWatchdog();
                                    listener.onResponse(requestId, response);
                                }
                            }
                        }

                        // A read returning zero or less means end of stream: the channel is closed
                        // and cleared so the next pass reconnects.
                        System.out.println("READ. CHANNEL CLOSED");
                        Channel channel = getChannel();
                        if (channel != null) {
                            connector.disconnect(channel);
                            setChannel(null);
                        }
                        System.out.println("BREAK!");
                    }
                } catch (Exception ex) {
                    System.out.println("READ ERROR: " + ex.getMessage());
                    reset(false);
                }
            }
            // Closes whatever channel remains once the worker is no longer active.
            Channel channel = getChannel();
            if (channel != null) {
                connector.disconnect(channel);
                setChannel(null);
            }
        }
    }

    /**
     * Polls every 10 ms for up to 120 s. If not cancelled by then, it resets the connection and
     * keeps the pending request. An interrupt counts as a cancel.
     */
    private class Watchdog implements Runnable {

        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            long t = System.currentTimeMillis();
            while (!cancelled && (System.currentTimeMillis() - t) < 120000) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignore) {
                    cancelled = true;
                    break;
                }
            }
            if (!cancelled) {
                reset(false);
            }
        }

    }

}
