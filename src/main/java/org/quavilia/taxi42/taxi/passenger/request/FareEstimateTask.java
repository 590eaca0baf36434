package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class FareEstimateTask extends ApiTask {

    private int statusId, price, mode;
    private long tripMillis;
    private double distanceKm;

    public FareEstimateTask(Driver42aService service, String tag,
                            int statusId, int price, int mode,
                            long tripMillis, double distanceKm) {
        super(service, tag);
        this.statusId = statusId;
        this.price = price;
        this.mode = mode;
        this.tripMillis = tripMillis;
        this.distanceKm = distanceKm;
    }

    @Override
    public PassengerOrder compute() {
        response = null;
        requestId = api.sendOrderEstimate(statusId, price, mode, tripMillis, distanceKm);
        waitForResponse();
        if (response != null && !isCancelled())
            return AppConflictChecker.findConflictForQuery(service, response);
        else
            return null;
    }

    public int getStatusId() {
        return statusId;
    }
}
