package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class HistoryTask extends ApiTask {

    protected List<Trip> records = new ArrayList<>();

    public HistoryTask(Driver42aService service, String tag, boolean finished) {
        super(service, tag);
        this.finished = finished;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendDriverCallFor();
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else
                PassengerDataParser.parseOrders(response, records);
        }

        return ret;
    }

    public List<Trip> getRecords() {
        return records;
    }
}
