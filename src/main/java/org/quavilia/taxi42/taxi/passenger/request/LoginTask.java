package org.quavilia.taxi42.taxi.passenger.request;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class LoginTask extends ApiTask {

    private String phone, code, token;

    public LoginTask(Driver42aService service, String tag, String phone, String code, String token) {
        super(service, tag);
        this.phone = phone;
        this.code = code;
        this.token = token;
    }

    @Override
    public PassengerOrder compute() {
        response = null;
        requestId = guard.sendRawState(phone, code, token);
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
