package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class OrderListTask extends ApiTask {

    protected List<Trip> items = new ArrayList<>();

    public OrderListTask(Driver42aService service, String tag, boolean finished) {
        super(service, tag);
        this.finished = finished;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendDriverCallAdvance();
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else
                PassengerDataParser.parseOrders(response, items);
        }

        return ret;
    }

    public List<Trip> getItems() {
        return items;
    }
}
