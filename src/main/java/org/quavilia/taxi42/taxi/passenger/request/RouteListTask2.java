package org.quavilia.taxi42.taxi.passenger.request;

import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.model.Notification2;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class RouteListTask2 extends ApiTask {

    private List<Notification2> announcements;

    public RouteListTask2(Driver42aService service, String tag) {
        super(service, tag);
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendAnnouncements();
        waitForResponse();

        if (response != null && !isCancelled()) {
            if(PassengerDataParser.startsWithState(response))
                ret = AppConflictChecker.findConflictForQuery(service, response);
            else {
                announcements = new ArrayList<>();
                PassengerDataParser.parseMessages(response, announcements);
            }
        }

        return ret;
    }

    public List<Notification2> getAnnouncements() {
        return announcements;
    }
}
