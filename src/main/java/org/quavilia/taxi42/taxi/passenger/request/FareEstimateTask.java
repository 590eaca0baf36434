package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class FareEstimateTask extends ApiTask {

    private int category, minimum, maximum;
    private long timestamp;
    private double distance;

    public FareEstimateTask(Driver42aService service, String tag,
                            int category, int minimum, int maximum,
                            long timestamp, double distance) {
        super(service, tag);
        this.category = category;
        this.minimum = minimum;
        this.maximum = maximum;
        this.timestamp = timestamp;
        this.distance = distance;
    }

    @Override
    public PassengerOrder compute() {
        response = null;
        requestId = guard.sendOrderEstimate(category, minimum, maximum, timestamp, distance);
        waitForResponse();
        if (response != null && !isCancelled())
            return AppConflictChecker.findConflictForQuery(service, response);
        else
            return null;
    }

    public int getCategory() {
        return category;
    }
}
