package org.quavilia.taxi42.taxi.passenger.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class AccountInfoTask extends ApiTask {

    protected Map<String, String> soses = new LinkedHashMap<>();

    public AccountInfoTask(Driver42aService service, String tag) {
        super(service, tag);
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendSosList();
        waitForResponse();

        if(PassengerDataParser.startsWithState(response))
            ret = AppConflictChecker.findConflictForQuery(service, response);
        else
            PassengerDataParser.parseKeyValues(response, soses);

        return ret;
    }

    public Map<String, String> getSoses() {
        return soses;
    }
}
