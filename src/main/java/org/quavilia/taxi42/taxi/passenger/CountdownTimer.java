/*
 * Counts down in one-second steps on whichever thread calls run(), reporting the remaining
 * milliseconds to an optional listener before each decrement. The countdown has no floor at zero
 * and ends only when stop() clears the running flag.
 */
package org.quavilia.taxi42.taxi.passenger;

public class CountdownTimer implements Runnable {

    private long remainingMillis;
    private volatile boolean running;
    private TickListener listener;

    public CountdownTimer(long startingMillis) {
        this.remainingMillis = startingMillis;
    }

    public void tick() {
        if (listener != null) {
            listener.onTick(remainingMillis);
        }
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        // A run() call made while a countdown is already active returns at once.
        if (!running) {
            running = true;

            try {
                while (running) {
                    tick();
                    remainingMillis -= 1000;
                    // The second is slept as ten 100 ms slices, so stop() takes effect within
                    // about 100 ms instead of up to a full second.
                    int counter = 0;
                    while (counter < 10 && running) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                        counter++;
                    }
                }
            } finally {
                // Dropping the listener means a later run() reports nothing until setListener is
                // called again.
                listener = null;
                running = false;
            }
        }
    }

    public static interface TickListener {
        public void onTick(long millisLeft);
    }

}
