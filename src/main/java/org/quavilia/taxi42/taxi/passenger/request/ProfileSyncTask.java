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

    private String phone;

    private List<Addon> routes;
    private List<AppLink> vehicles;
    private Map<Integer, Map<Integer, Integer>> zones;

    private Map<String, String> options, preferences;

    public ProfileSyncTask(Driver42aService service, String tag, String phone) {
        super(service, tag);
        this.phone = phone;
    }

    @Override
    public PassengerOrder compute() {

        PassengerOrder ret = null;
        response = null;
        requestId = guard.sendTaxParams(phone);
        waitForResponse();

        if (response != null) {
            ret = AppConflictChecker.findConflictForQuery(service, response);
            if (ret == null || isCancelled() || !ret.isActive())
                return ret;

            response = null;
            requestId = guard.sendPriceAddonRefs();
            waitForResponse();

            if (response != null) {

                if(PassengerDataParser.startsWithState(response)) {
                    ret = AppConflictChecker.findConflictForQuery(service, response);
                    return ret;
                }

                routes = PassengerDataParser.parseOptions(response);

                response = null;
                requestId = guard.sendPriceAddonPrices();
                waitForResponse();

                if (response != null) {

                    if(PassengerDataParser.startsWithState(response)) {
                        ret = AppConflictChecker.findConflictForQuery(service, response);
                        return ret;
                    }

                    zones = PassengerDataParser.parseNestedIntMap(response);
                    // the price table is built lazily from the loaded addons and zones
                    OrderPriceAddons.setSupplier(new AddonSupplier() {
                        private AddonPriceTable table = null;
                        @Override public AddonPriceTable getPriceTable() {
                            if (table == null)
                                table = new AddonPriceTable(routes, zones);
                            return table;
                        }
                    });

                    response = null;
                    requestId = guard.sendPlaces();
                    waitForResponse();

                    if (response != null) {

                        if(PassengerDataParser.startsWithState(response)) {
                            ret = AppConflictChecker.findConflictForQuery(service, response);
                            return ret;
                        }

                        options = new LinkedHashMap<>();
                        PassengerDataParser.parseOrder(response, options);
                        service.setPlaces(options);

                        response = null;
                        requestId = guard.sendRequests();
                        waitForResponse();

                        if (response != null) {

                            if(PassengerDataParser.startsWithState(response)) {
                                ret = AppConflictChecker.findConflictForQuery(service, response);
                                return ret;
                            }

                            preferences = new LinkedHashMap<>();
                            PassengerDataParser.parseOrder(response, preferences);
                            service.setDriverRequests(preferences);

                            response = null;
                            requestId = guard.sendNavigationMethods();
                            waitForResponse();

                            if (response != null) {

                                if(PassengerDataParser.startsWithState(response)) {
                                    ret = AppConflictChecker.findConflictForQuery(service, response);
                                    return ret;
                                }

                                vehicles = PassengerDataParser.parseAppLinks(response);
                                NavigationHelper.setNavigators(vehicles);
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }
}
