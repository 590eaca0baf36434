package org.quavilia.taxi42.taxi.passenger.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class AccountInfoTask extends ApiTask {

    protected Map<String, String> headers = new LinkedHashMap<>();

    public AccountInfoTask(Driver42aService service, String tag) {
        super(service, tag);
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = guard.sendLocation99();
        waitForResponse();

        if(PassengerDataParser.startsWithState(response))
            ret = AppConflictChecker.findConflictForQuery(service, response);
        else
            PassengerDataParser.parseOrder(response, headers);

        return ret;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
