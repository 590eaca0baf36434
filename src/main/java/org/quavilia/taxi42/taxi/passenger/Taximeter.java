/*
 * Meters a taxi fare on its own thread by polling the location service once per second. It charges
 * for time standing still, for a time and distance blend at slow speeds, and for distance beyond a
 * free allowance at higher speeds. Tariff values are static and shared by every instance:
 * applyTariff replaces them under the class lock, which stepFare also takes. run() first counts
 * down an optional pre-hire wait, then meters until stop(), pushing a snapshot to the listener on
 * each pass. A non-negative fixed price replaces the metered fare, and only waiting time adds
 * extra cost to it.
 */
package org.quavilia.taxi42.taxi.passenger;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class Taximeter implements Runnable {

    /**
     * Shared tariff: standSpeed and slowSpeed are compared with speedKmh in km/h, standWaitLimit
     * is in seconds (multiplied by 1000 in run), and freeDistance is in km.
     */
    public static int baseFare = 100;
    public static int maxWaitMinutes = 10;
    public static int freeDistance = 3;
    public static float standSpeed = 3.0f;
    public static float slowSpeed = 10.0f;
    public static float standRatePerMinute = 4.0f;
    public static float slowRatePerMinute = 2.0f;
    public static float ratePerKm = 15.0f;
    public static int standWaitLimit = 40;
    public static int extraLimit = 5;

    /**
     * Per-km rates indexed by whole kilometres travelled beyond freeDistance; read and rewritten
     * only under the Taximeter.class lock.
     */
    private static final List<Float> tariffSteps = new ArrayList<Float>();
    private Driver42aService locationSource;
    private Location currentLocation;
    private Location previousLocation;
    /**
     * Standing time in the current STAND stretch that has not been charged yet.
     */
    private long standMillis;
    /**
     * Once true, every further standing second is charged directly instead of accumulating in
     * standMillis.
     */
    private boolean standCharged;
    private long chargedMillis;
    /**
     * Remaining pre-hire wait, reported negated to the listener while the taxi is not hired.
     */
    private long waitMillisLeft;
    private double distanceKm;
    private int speedKmh;
    private double fare;
    private State state;
    private volatile boolean running;
    private boolean hired;
    private boolean paused;
    /**
     * Negative means metered; clearFixedPrice sets -1.
     */
    private double fixedPrice;
    private long tripMillis;
    private long idleMillis;
    private boolean waiting;
    private double extraCost;
    /**
     * Epoch milliseconds ending the pre-hire wait; 0 means maxWaitMinutes is used instead.
     */
    private long scheduledStart;
    private TaximeterListener listener;

    public Taximeter(Driver42aService locationSource, boolean hired, double fixedPrice, long scheduledStart) {
        waitMillisLeft = Integer.MAX_VALUE;
        speedKmh = 0;
        this.locationSource = locationSource;
        // run() overwrites previousLocation with currentLocation (still null) on its first
        // metering pass, so no distance is ever measured from this fix.
        previousLocation = locationSource.getFreshLocation();
        currentLocation = null;
        running = false;
        // Captured at construction, so a later applyTariff call does not change the starting fare
        // of an existing meter.
        fare = baseFare;
        state = State.STAND;
        distanceKm = 0;
        this.hired = hired;
        this.fixedPrice = fixedPrice;
        speedKmh = 0;
        paused = false;
        tripMillis = 0;
        idleMillis = 0;
        waiting = false;
        extraCost = 0;
        this.scheduledStart = scheduledStart;
    }

    /**
     * Great-circle distance by the spherical law of cosines: degrees become radians, acos gives
     * the central angle, and that angle is scaled by a 6371 km radius. Example: 0.01 degrees of
     * latitude along one meridian gives an angle of about 0.0001745 rad, about 1.11 km. For nearly
     * identical points, rounding can push a above 1, so acos returns NaN; run() replaces NaN with
     * 0.
     */
    private double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371; // km
        double dLon = (Math.PI * lon2 / 180) - (Math.PI * lon1 / 180);
        double a = (Math.sin(Math.PI * lat1 / 180) * Math.sin(Math.PI * lat2 / 180)) +
                (Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180) *
                        Math.cos(dLon));
        double c = Math.acos(a);
        double d = R * c;
        return d;
    }

    /**
     * Static and synchronized so it cannot interleave with stepFare reading tariffSteps. steps is
     * a comma-separated list of per-km rates. An unparsable item becomes the new ratePerKm, so
     * later items keep their positions: "12, x,10" gives [12.0, ratePerKm, 10.0]. A null steps
     * value leaves the list empty, so stepFare uses ratePerKm everywhere.
     */
    public static synchronized void applyTariff(int base, int wait, float stand, float slow, float stMin, float slMin, float km, int limit, int extra, int free, String steps) {
        baseFare = base;
        maxWaitMinutes = wait;
        standSpeed = stand;
        slowSpeed = slow;
        standRatePerMinute = stMin;
        slowRatePerMinute = slMin;
        ratePerKm = km;
        standWaitLimit = limit;
        extraLimit = extra;
        freeDistance = free;

        tariffSteps.clear();
        if (steps != null) {
            String[] items = steps.split(",");
            if (items != null && items.length > 0) {
                for (String item : items) {
                    try {
                        tariffSteps.add(Float.parseFloat(item.trim()));
                    } catch (Exception ex) {
                        tariffSteps.add(ratePerKm);
                    }
                }
            }
        }
    }

    /**
     * Prices addedKm at the rate of the kilometre band the total distance has reached beyond
     * freeDistance. run() adds the step to distanceKm before calling this method. An exact whole
     * number of kilometres belongs to the previous band. With freeDistance 3, distance 5.4 gives d
     * 2.4 and uses tariffSteps[2], while distance 5.0 gives d 2.0 and uses tariffSteps[1]. A band
     * past the end of the list, or an empty list, uses ratePerKm.
     */
    private double stepFare(double addedKm) {
        double d = distanceKm - freeDistance;

        if (d > 0.00001 && addedKm > 0.00001) {
            synchronized (Taximeter.class) {
                if (tariffSteps.size() > 0) {
                    int i = (int) Math.floor(d);
                    if (Math.abs(d - Math.floor(d)) < 0.00001) {
                        if (i > 0) {
                            i--;
                        }
                    }

                    if (i < tariffSteps.size()) {
                        float rate = tariffSteps.get(i);
                        return addedKm * rate;
                    }
                }

                return addedKm * ratePerKm;
            }
        } else {
            return 0;
        }
    }

    public static enum State {
        STAND, MOVE;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
        notifyListener();
    }

    /**
     * A fixed-price trip reports its price plus the waiting surcharge, and a metered trip reports
     * the accumulated fare.
     */
    public double getFare() {
        return (isFixedPrice()) ? fixedPrice + extraCost : fare;
    }

    public void setListener(TaximeterListener listener) {
        this.listener = listener;
    }

    public double getExtraCost() {
        return extraCost;
    }

    /**
     * Setting hired ends run()'s pre-hire loop at its next check.
     */
    public void start() {
        hired = true;
        standCharged = false;
        stopWaiting();
    }

    public void stop() {
        running = false;
    }

    /**
     * Pads a loop pass out to one second, skipping the sleep if the pass already took longer;
     * returns true when interrupted so the caller leaves its loop.
     */
    private boolean sleepRemaining(long elapsedMillis) {
        boolean wasInterrupted = false;
        long sleepMillis = 1000 - elapsedMillis;
        try {
            Log.d("TaxiDriver", "Taximeter next iteration delay: " + sleepMillis);
            if (sleepMillis > 0) {
                Thread.sleep(sleepMillis);
            }
        } catch (InterruptedException e) {
            wasInterrupted = true;
        }
        return wasInterrupted;
    }

    /**
     * The time argument depends on the mode: tripMillis for a fixed price, charged plus
     * still-uncharged standing time for a hired metered trip, and the negated pre-hire wait
     * otherwise, so a negative value marks the pre-hire countdown.
     */
    public void notifyListener() {
        if (listener != null) {
            if (isFixedPrice()) {
                listener.onUpdate(tripMillis, distanceKm, getFare(), speedKmh, state, paused, true);
            } else {
                listener.onUpdate(hired ? chargedMillis + standMillis : -waitMillisLeft, distanceKm, getFare(), speedKmh, state, paused, false);
            }
        }
    }

    public void notifyRefresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void notifyWaitingTime() {
        if (listener != null) {
            listener.onWaitingTime(tripMillis, idleMillis);
        }
    }

    public boolean isHired() {
        return hired;
    }

    public boolean isFixedPrice() {
        return fixedPrice >= 0;
    }

    public void clearFixedPrice() {
        fixedPrice = -1;
        waiting = false;
        notifyListener();
    }

    public void pause() {
        if (!paused) {
            paused = true;
            notifyListener();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            notifyListener();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only fixed-price trips wait; idleMillis restarts and run() then adds time and extra cost
     * each second while waiting stays true.
     */
    public void startWaiting() {
        if (isFixedPrice()) {
            idleMillis = 0;
            waiting = true;
            notifyRefresh();
        }
    }

    /**
     * Idle time is reported only if some accumulated during this waiting period.
     */
    public void stopWaiting() {
        if (isFixedPrice()) {
            waiting = false;
            if (idleMillis > 0) {
                notifyWaitingTime();
            }
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    public long getChargedMillis() {
        return chargedMillis;
    }

    public double getDistanceKm() {
        return (hired) ? distanceKm : 0;
    }

    @Override
    public void run() {
        if (!running) {
            running = true;

            long t;

            t = System.currentTimeMillis();
            // Only the pre-hire branch below sets this to true, so standing after a pre-hire wait
            // is charged from the first second.
            standCharged = false;
            notifyListener();

            try {
                if (!hired) {
                    standCharged = true;
                    waiting = true;

                    // A scheduled start already in the past gives a wait of zero or less, so the
                    // loop is skipped.
                    if (scheduledStart == 0) {
                        waitMillisLeft = maxWaitMinutes * 60000L;
                    } else {
                        waitMillisLeft = scheduledStart - System.currentTimeMillis();
                    }
                    // The loop ends on stop(), on start() setting hired, or when the wait runs
                    // out; in the last case metering still begins because running stays true.
                    while (running && !hired && waitMillisLeft > 0) {
                        t = System.currentTimeMillis();
                        if (listener != null) {
                            listener.onUpdate(-waitMillisLeft, 0, getFare(), 0, state, paused, isFixedPrice());
                        }
                        try {
                            long millisToSleep = 1000 - (System.currentTimeMillis() - t);
                            if (millisToSleep > 0) {
                                Thread.sleep(millisToSleep);
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                        waitMillisLeft -= 1000;
                    }
                }

                if (running) {
                    // A meter started already hired gets a null state, so its first accepted
                    // reading counts as a state change and only sets the state.
                    if (standCharged) {
                        state = State.STAND;
                    } else {
                        state = null;
                    }
                    hired = true;
                    speedKmh = 0;
                    notifyListener();

                    while (running) {
                        t = System.currentTimeMillis();
                        double delta;
                        previousLocation = currentLocation;
                        // When the service returns the same Location object again, no new fix has
                        // arrived.
                        currentLocation = locationSource.getFreshLocation();
                        Log.d("TaxiDriver.Location", "OLD LOCATION: " + previousLocation);
                        Log.d("TaxiDriver.Location", "NEW LOCATION: " + currentLocation);
                        // A reading is used if it is a new object or, if the same object, less
                        // than 5 s old; otherwise fare metering is skipped, but fixed-price
                        // waiting and notification still run.
                        if (currentLocation != null && (currentLocation != previousLocation || ((System.currentTimeMillis() - currentLocation.getTime()) < 5000))) {
                            // Converts m/s to km/h, so 5 m/s becomes 18.
                            speedKmh = Math.round(currentLocation.getSpeed() * 3.6f);
                            // A paused meter ignores readings until the speed reaches 10 km/h, and
                            // such a reading also resumes it.
                            if (!paused || speedKmh >= 10) {
                                resume();
                                if (speedKmh >= 10 && waiting && isFixedPrice()) {
                                    stopWaiting();
                                }
                                delta = 0;
                                if (previousLocation != null && previousLocation != currentLocation) {
                                    delta = haversineKm(previousLocation.getLatitude(), previousLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
                                }
                                State newState = State.STAND;
                                if (speedKmh <= standSpeed) {
                                    newState = State.STAND;
                                } else {
                                    newState = State.MOVE;
                                }
                                if (Double.isNaN(delta)) {
                                    delta = 0;
                                }
                                if (!Double.isNaN(distanceKm + delta)) {
                                    distanceKm += delta;
                                }
                                // When the state changes, a standing stretch that ended before the
                                // limit is charged at slowRatePerMinute once more than 0.1 km has
                                // been covered. For example, 30 s at a rate of 2 adds 1.0. The
                                // counters then restart for the new state.
                                if (newState != state) {
                                    if (standMillis > 0 && standMillis <= standWaitLimit * 1000L && distanceKm > 0.1) {
                                        fare += (standMillis / 60000.0f) * slowRatePerMinute;
                                    }
                                    state = newState;
                                    standMillis = 0;
                                    standCharged = false;
                                } else if (state != null) {
                                    switch (state) {
                                        case STAND:
                                            // Uncharged standing seconds accumulate until
                                            // standWaitLimit; then the whole stretch is charged at
                                            // once. With a limit of 40 and a rate of 4, that adds
                                            // 40/60·4 ≈ 2.67 and 40000 to chargedMillis. Later
                                            // seconds are charged one by one.
                                            if (!standCharged) {
                                                standMillis += 1000;
                                            } else {
                                                chargedMillis += 1000;
                                                fare += (1000 / 60000.0f) * standRatePerMinute;
                                            }
                                            if (standMillis >= standWaitLimit * 1000L) {
                                                chargedMillis += standMillis;
                                                fare += (standMillis / 60000.0f) * standRatePerMinute;
                                                standMillis = 0;
                                                standCharged = true;
                                            }
                                            break;
                                        case MOVE:
                                            // At slow speed the second is split between time and
                                            // distance: distanceRatio is speed/slowSpeed. With
                                            // speed 6 and slowSpeed 10, the ratios are 0.6 for
                                            // distance and 0.4 for time, so fare grows by
                                            // 1/60·0.4·slowRatePerMinute plus 0.6·delta·ratePerKm.
                                            // Inside the free distance, only the time part is
                                            // charged.
                                            if (speedKmh <= slowSpeed) {
                                                double distanceRatio = 1.0f - ((slowSpeed - speedKmh) / (slowSpeed * 1.0f));
                                                double timeRatio = 1 - distanceRatio;
                                                if (distanceKm <= freeDistance) {
                                                    distanceRatio = 0;
                                                }
                                                fare += ((1000 / 60000.0f * timeRatio) * slowRatePerMinute) + (distanceRatio * delta * ratePerKm);
                                            } else {
                                                if (distanceKm > freeDistance) {
                                                    fare += stepFare(delta);
                                                }
                                            }
                                            break;
                                    }
                                }
                            } else {
                                // paused and still slow: skip this tick entirely
                                if (sleepRemaining(System.currentTimeMillis() - t)) {
                                    break;
                                }
                                continue;
                            }
                        }
                        // Waiting on a fixed-price trip adds one second of trip and idle time and
                        // standRatePerMinute/60 of extra cost per pass, even on passes where the
                        // location reading was not used.
                        if (hired && isFixedPrice() && waiting) {
                            tripMillis += 1000;
                            idleMillis += 1000;
                            extraCost += (1000 / 60000.0f) * standRatePerMinute;
                        }
                        notifyListener();
                        if (sleepRemaining(System.currentTimeMillis() - t)) {
                            break;
                        }
                    }
                }
            } finally {
                // Clearing the flag lets run() be started again after it ends or is interrupted.
                running = false;
            }

        }
    }

    public long getTripMillis() {
        // Metered time excludes standing time not yet charged; the result is 0 before the taxi is
        // hired.
        return (hired) ? (isFixedPrice()) ? tripMillis : chargedMillis : 0;
    }

    public static interface TaximeterListener {
        public void onUpdate(long currentLegMillis, double distanceKm, double fare, int speedKmh, State state, boolean paused, boolean fixedPrice);

        public void onWaitingTime(long tripMillis, long idleMillis);

        public void onRefresh();
    }

}
