/*
 * Wraps one input stream and one output stream as a single connection that can be closed in one
 * call.
 */
package org.quavilia.taxi42.taxi.passenger.net;

import java.io.InputStream;
import java.io.OutputStream;

public class Channel {

    private InputStream input;
    private OutputStream output;
    private boolean closed;

    public Channel(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        closed = false;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    /**
     * Each stream is closed in its own try block, so a failure on input still lets output close;
     * errors are ignored, and a line is printed to standard output first.
     */
    public void close() {
        closed = true;
        try {
            System.out.println("CLOSING INPUT STREAM: " + input);
            input.close();
        } catch (Exception ignore) {
        }
        try {
            output.close();
        } catch (Exception ignore) {
        }
    }

}
