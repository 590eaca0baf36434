package org.quavilia.taxi42.taxi.passenger.request;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.model.Addon;
import org.quavilia.taxi42.model.AddonPriceTable;
import org.quavilia.taxi42.model.AddonSupplier;
import org.quavilia.taxi42.model.AppLink;
import org.quavilia.taxi42.model.OrderPriceAddons;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.util.AppConflictChecker;
import org.quavilia.taxi42.taxi.passenger.util.NavigationHelper;

public class ProfileSyncTask extends ApiTask {

    private String pushId;

    private List<Addon> addons;
    private List<AppLink> navigators;
    private Map<Integer, Map<Integer, Integer>> addonPrices;

    private Map<String, String> places, driverRequests;

    public ProfileSyncTask(Driver42aService service, String tag, String pushId) {
        super(service, tag);
        this.pushId = pushId;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = api.sendTaxParams(pushId);
        waitForResponse();

        if (response != null) {
            ret = AppConflictChecker.findConflictForQuery(service, response);
            if (ret == null || isCancelled() || !ret.isActive())
                return ret;

            response = null;
            requestId = api.sendPriceAddonRefs();
            waitForResponse();

            if (response != null) {

                if(PassengerDataParser.startsWithState(response)) {
                    ret = AppConflictChecker.findConflictForQuery(service, response);
                    return ret;
                }

                addons = PassengerDataParser.parseAddons(response);

                response = null;
                requestId = api.sendPriceAddonPrices();
                waitForResponse();

                if (response != null) {

                    if(PassengerDataParser.startsWithState(response)) {
                        ret = AppConflictChecker.findConflictForQuery(service, response);
                        return ret;
                    }

                    addonPrices = PassengerDataParser.parseNestedIntMap(response);
                    // the price table is built lazily from the loaded addons and their prices
                    OrderPriceAddons.setSupplier(new AddonSupplier() {
                        private AddonPriceTable table = null;
                        @Override public AddonPriceTable getPriceTable() {
                            if (table == null)
                                table = new AddonPriceTable(addons, addonPrices);
                            return table;
                        }
                    });

                    response = null;
                    requestId = api.sendPlaces();
                    waitForResponse();

                    if (response != null) {

                        if(PassengerDataParser.startsWithState(response)) {
                            ret = AppConflictChecker.findConflictForQuery(service, response);
                            return ret;
                        }

                        places = new LinkedHashMap<>();
                        PassengerDataParser.parseKeyValues(response, places);
                        service.setPlaces(places);

                        response = null;
                        requestId = api.sendRequests();
                        waitForResponse();

                        if (response != null) {

                            if(PassengerDataParser.startsWithState(response)) {
                                ret = AppConflictChecker.findConflictForQuery(service, response);
                                return ret;
                            }

                            driverRequests = new LinkedHashMap<>();
                            PassengerDataParser.parseKeyValues(response, driverRequests);
                            service.setDriverRequests(driverRequests);

                            response = null;
                            requestId = api.sendNavigationMethods();
                            waitForResponse();

                            if (response != null) {

                                if(PassengerDataParser.startsWithState(response)) {
                                    ret = AppConflictChecker.findConflictForQuery(service, response);
                                    return ret;
                                }

                                navigators = PassengerDataParser.parseAppLinks(response);
                                NavigationHelper.setNavigators(navigators);
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }
}
