/*
 * Callback for a response matched to a request id, or an error message.
 */
package org.quavilia.taxi42.taxi.passenger.net;

public interface ResponseListener {
    public void onResponse(long id, String response);

    public void onError(String message);
}
