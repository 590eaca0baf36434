/*
 * Callback that receives a status as an int code.
 */
package org.quavilia.taxi42.taxi.passenger.net;

public interface StatusListener {
    public void onStatus(int code);
}
