package org.quavilia.taxi42.taxi.passenger.request;

import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;

public class PriorityInfoTask extends ApiTask {

    private String priority = "", priorityStarts;
    private int priorityBuyDays = 0, priorityBuyPrice = 0;

    public PriorityInfoTask(Driver42aService service, String tag) {
        super(service, tag);
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendPbp();
        waitForResponse();

        if (response != null) {
            ret = AppConflictChecker.findConflictForQuery(service, response);

            if(ret == null || !ret.isActive() || isCancelled())
                return ret;
            Map<String, String> map = PassengerDataParser.toMap(response);
            priority = map.get("priority");
            priorityStarts = map.get("priority_starts");
            try {
                String val = map.get("priority_buy_days");
                priorityBuyDays = Integer.parseInt(val);
            } catch (Exception ignored) {
                return ret;
            }

            try {
                String val = map.get("priority_buy_price");
                priorityBuyPrice = Integer.parseInt(val);
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    public String getPriority() {
        return priority;
    }

    public int getPriorityBuyDays() {
        return priorityBuyDays;
    }

    public int getPriorityBuyPrice() {
        return priorityBuyPrice;
    }

    public String getPriorityStarts() {
        return priorityStarts;
    }
}
