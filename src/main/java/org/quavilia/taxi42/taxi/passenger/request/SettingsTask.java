package org.quavilia.taxi42.taxi.passenger.request;

import java.util.HashMap;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class SettingsTask extends ApiTask {

    private Map<String, String> carCounts = new HashMap<>();

    public SettingsTask(Driver42aService service, String tag, boolean finished) {
        super(service, tag);
        this.finished = finished;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendCounts();
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else
                PassengerDataParser.parseKeyValues(response, carCounts);
        }

        return ret;
    }

    public Map<String, String> getCarCounts() {
        return carCounts;
    }
}
