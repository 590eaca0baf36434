package org.quavilia.taxi42.taxi.passenger.net;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.quavilia.taxi42.framing.Frame;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionTest {

    @Test
    public void framesArrivingTogetherAreTakenOneByOne() throws Exception {
        byte[] buf = new byte[64];
        byte[] first = Frame.wrap("[1]st=2");
        byte[] second = Frame.wrap("[2]сообщение");
        System.arraycopy(first, 0, buf, 0, first.length);
        System.arraycopy(second, 0, buf, first.length, second.length);
        StringBuffer message = new StringBuffer();
        assertEquals(first.length, Frame.extractFrame(buf, message));
        assertEquals("[1]st=2", message.toString());
        assertEquals(second.length, Frame.extractFrame(buf, message));
        assertEquals("[2]сообщение", message.toString());
        assertEquals(0, Frame.extractFrame(buf, message));

        // a frame read up to the first byte of its end marker is taken only with the second one
        System.arraycopy(first, 0, buf, 0, first.length - 1);
        assertEquals(0, Frame.extractFrame(buf, message));
        buf[first.length - 1] = (byte) 0xFF;
        assertEquals(first.length, Frame.extractFrame(buf, message));
        assertEquals("[1]st=2", message.toString());
    }

    @Test
    public void aConnectionResetWhileNothingIsPendingLeadsToAReconnect() throws Exception {
        final AtomicInteger connects = new AtomicInteger();
        ClientListener connection = new ClientListener(new Endpoint[] { new Endpoint("localhost", 1) }, new Connector() {
            public Channel connect(Endpoint endpoint) {
                connects.incrementAndGet();
                return new Channel(new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("Connection reset");
                    }
                }, new ByteArrayOutputStream());
            }

            public void disconnect(Channel channel) {
            }
        });
        new Thread(connection).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (connects.get() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        connection.stop();
        assertTrue(connects.get() >= 2);
    }

    @Test
    public void requestsGoToTheNextServerWhenOneRefusesAndEachResponseCarriesItsId() throws Exception {
        DispatchServer server = new DispatchServer("stubs/dispatch/dispatch-data.txt");
        int port = server.start(0);
        int closed;
        try (ServerSocket unused = new ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        ClientListener connection = new ClientListener(new Endpoint[] { new Endpoint("127.0.0.1", closed),
                new Endpoint("127.0.0.1", port) }, new SocketConnector());
        final Map<Long, String> responses = new ConcurrentHashMap<>();
        connection.addListener(new ResponseListener() {
            public void onResponse(long id, String response) {
                responses.put(id, response);
            }

            public void onError(String message) {
            }
        });
        new Thread(connection).start();
        long wrong = connection.send("d=101|p=bad|v=3.44|c=state", 0);
        long right = connection.send("d=101|p=1111|v=3.44|c=on|stid=0", 0);
        long deadline = System.currentTimeMillis() + 10000;
        while (responses.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        connection.stop();
        server.stop();
        assertTrue(responses.get(wrong).startsWith("st=100|"));
        assertTrue(responses.get(right).startsWith("st=2|"));
    }
}
