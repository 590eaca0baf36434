/*
 * Implements Connector over one TCP socket, held in a field shared by both synchronized methods.
 * Connecting again replaces any earlier socket, and disconnecting closes whichever socket is
 * current.
 */
package org.quavilia.taxi42.taxi.passenger.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnector implements Connector {

    private Socket socket = null;

    @Override
    public synchronized Channel connect(Endpoint endpoint) throws IOException {
        // Any earlier socket is closed first, with errors ignored, so only one stays open.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
        }

        socket = new Socket();
        // The timeout is in milliseconds, so a connect that takes longer than 20 seconds throws.
        // The send buffer size of 262144 is 256 KiB.
        socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 20000);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        socket.setSendBufferSize(262144);

        return new Channel(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    public synchronized void disconnect(Channel channel) {
        // When no socket is open, the call does nothing, not even closing the given channel.
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (Exception ignore) {
            }
            try {
                socket.shutdownOutput();
            } catch (Exception ignore) {
            }
            channel.close();
            try {
                socket.close();
            } catch (Exception ignore) {
            }
            socket = null;
        }
    }

}
