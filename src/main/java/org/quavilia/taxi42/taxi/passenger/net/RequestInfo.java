/*
 * Holds one request's text with its numeric id and group, plus a response slot.
 */
package org.quavilia.taxi42.taxi.passenger.net;

public class RequestInfo {

    long id;
    String request;
    /**
     * Starts as null in the constructor; the fields are package-private, so code in this package
     * fills it in.
     */
    String response;
    int group;

    public RequestInfo(long id, String request, int group) {
        this.id = id;
        this.request = request;
        response = null;
        this.group = group;
    }

    @Override
    public String toString() {
        return "RequestInfo{" +
                "ID=" + id +
                ", REQUEST='" + request + '\'' +
                ", RESPONSE='" + response + '\'' +
                ", GROUP=" + group +
                '}';
    }
}
