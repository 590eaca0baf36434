/*
 * Opens a Channel to an Endpoint and later tears that Channel down.
 */
package org.quavilia.taxi42.taxi.passenger.net;

import java.io.IOException;

public interface Connector {
    public Channel connect(Endpoint endpoint) throws IOException;
    public void disconnect(Channel channel);
}
