package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class DefaultListTask extends ApiTask {

    protected List<Trip> items = new ArrayList<>();

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendReservations();
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else
                PassengerDataParser.parseOrders(response, items);
        }

        return ret;
    }

    protected DefaultListTask(Driver42aService service, String tag) {
        super(service, tag);
    }
}
