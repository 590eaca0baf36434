package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class LoginTask extends ApiTask {

    private String callName, password, appVersion;

    public LoginTask(Driver42aService service, String tag, String callName, String password, String appVersion) {
        super(service, tag);
        this.callName = callName;
        this.password = password;
        this.appVersion = appVersion;
    }

    @Override
    public PassengerOrder compute() {
        response = null;
        requestId = api.sendRawState(callName, password, appVersion);
        waitForResponse();

        if (response != null) {
            PassengerOrder passengerOrder = AppConflictChecker.findConflictForQuery(service, response);
            if (passengerOrder == null || isCancelled())
                return null;
            return passengerOrder;
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
