package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class PagedOrdersTask extends ApiTask {

    private int placeId = -1;
    private List<Trip> results;

    public PagedOrdersTask(Driver42aService service, String tag, int placeId, boolean finished) {
        super(service, tag);
        this.placeId = placeId;
        this.results = new ArrayList<>();
        this.finished = finished;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendDriverCall(placeId);
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else
                PassengerDataParser.parseOrders(response, results);
        }

        return ret;
    }

    public List<Trip> getResults() {
        return results;
    }
}
