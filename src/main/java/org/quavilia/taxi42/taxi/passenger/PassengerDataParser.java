/*
 * Turns the server's plain-text responses into model objects for the passenger side. Most
 * responses use a two-level format: outer pairs "key=value" joined by "|", where each value is
 * itself a record of "key$value" pairs joined by "#". parseKeyValues splits both levels, and the
 * other parsers map the resulting string fields onto Trip, Notification2, Account, Addon, AppLink,
 * TripInfo or PassengerOrder. Results are either appended to a caller-supplied list or returned.
 * The class keeps no state of its own; its one side effect is applyTaxSettings, which
 * parsePassengerState runs before reading order fields and which pushes tariff values into
 * Taximeter.
 */
package org.quavilia.taxi42.taxi.passenger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.model.Account;
import org.quavilia.taxi42.model.Addon;
import org.quavilia.taxi42.model.AppLink;
import org.quavilia.taxi42.model.Notification2;
import org.quavilia.taxi42.model.TicketType;
import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.model.TripInfo;
import org.quavilia.taxi42.format.TextFormats;

public class PassengerDataParser {

    /**
     * Maps the wire code to a ticket mode: "1" gives TICKET, "2" gives NO_TICKET, and null or any
     * other value gives NONE.
     */
    private static TicketType parseTicketMode(Object o) {
        return o == null ? TicketType.NONE : "1".equals(o) ? TicketType.TICKET : "2".equals(o) ? TicketType.NO_TICKET : TicketType.NONE;
    }

    /**
     * Appends one Trip per outer record to trips, in the order the records appear, because the
     * outer map is a LinkedHashMap. Nothing is parsed unless the response contains "dcm"
     * somewhere. Numeric fields have no try/catch, so one bad number or a non-integer outer key
     * throws NumberFormatException out of the method, leaving the trips already added in the list.
     */
    public static void parseOrders(String response, List<Trip> trips) {
        if (response != null && !"".equals(response) && containsDcm(response)) {
            Map<String, String> orders = new LinkedHashMap<String, String>();
            PassengerDataParser.parseKeyValues(response, orders);
            // Reused for every record and cleared at the top of each pass, so fields from the
            // previous order cannot leak into the next.
            Map<String, String> order = new HashMap<String, String>();
            if (orders.size() > 0) {
                for (Object key : orders.keySet()) {
                    order.clear();
                    // The outer key is the trip id and must be a decimal integer.
                    int id = Integer.parseInt((String) key);
                    PassengerDataParser.parseKeyValues(orders.get(key), order, "$", "#");
                    Trip t = new Trip();
                    t.setId(id);
                    t.setTown(order.get("twn") != null ? order.get("twn") : null);
                    t.setStreet(order.get("str") != null ? order.get("str") : null);
                    t.setHouse(order.get("h") != null ? order.get("h") : null);
                    t.setFlat(order.get("f") != null ? order.get("f") : null);
                    t.setPorch(order.get("e") != null ? order.get("e") : null);
                    t.setCarColor(order.get("r") != null ? order.get("r") : null);
                    // Only the exact string "1" sets the flag; a missing key or any other value
                    // leaves it false. The rush flag below works the same way.
                    t.setCancelled(order.get("tax") != null && "1".equals(order.get("tax")));
                    t.setUrgent(order.get("rush") != null && "1".equals(order.get("rush")));
                    // An absent numeric field defaults to zero rather than failing, here and in
                    // the numeric setters that follow.
                    t.setTimestamp(order.get("t") != null ? Long.parseLong(order.get("t")) : 0);
                    t.setTicketType(parseTicketMode(order.get("cr")));
                    t.setPlaceId(order.get("plid") == null ? 0 : Integer.parseInt(order.get("plid")));

                    t.setDistance(order.get("distance") != null ? Float.parseFloat(order.get("distance")) : 0);
                    t.setDestinationStreet(order.get("dstr") != null ? order.get("dstr") : null);
                    t.setDestinationHouse(order.get("dh") != null ? order.get("dh") : null);
                    t.setPrice(order.get("pr") != null ? Integer.parseInt(order.get("pr")) : 0);
                    t.setPickupLatitude(order.get("lat") != null ? Double.parseDouble(order.get("lat")) : 0);
                    t.setPickupLongitude(order.get("lon") != null ? Double.parseDouble(order.get("lon")) : 0);
                    t.setDropoffLatitude(order.get("dlat") != null ? Double.parseDouble(order.get("dlat")) : 0);
                    t.setDropoffLongitude(order.get("dlon") != null ? Double.parseDouble(order.get("dlon")) : 0);

                    t.setCallState(order.get("call-state") != null ? Integer.parseInt(order.get("call-state")) : 0);
                    t.setBonuses(order.get("bns") != null ? Integer.parseInt(order.get("bns")) : 0);
                    t.setNotes(order.get("crg") != null ? order.get("crg") : null);
                    t.setChildSeats(order.get("ctid") != null ? Integer.parseInt(order.get("ctid")) : 0);
                    t.setExtraStops(order.get("ctpid") != null ? Integer.parseInt(order.get("ctpid")) : 0);
                    t.setOverprice(order.get("op") != null ? Integer.parseInt(order.get("op")) : 0);
                    t.setServiceOverprice(order.get("sop") != null ? Integer.parseInt(order.get("sop")) : 0);
                    trips.add(t);
                }
            }
        }
    }

    /**
     * Splits the outer level of a response. For example, "12=a$1#b$2|13=a$3" puts "12" ->
     * "a$1#b$2" and "13" -> "a$3".
     */
    public static void parseKeyValues(String route, Map<String, String> values) {
        parseKeyValues (route, values, "=", "|");
    }

    /**
     * Adds each pair to values without clearing it, so callers that reuse one map must clear it
     * themselves; a repeated key keeps its last value. Separators are matched as literal text with
     * indexOf, not as regular expressions. Null or empty route adds nothing. Every pair must
     * contain the key separator, including the empty pair left by a trailing pair separator,
     * otherwise substring throws StringIndexOutOfBoundsException.
     */
    public static void parseKeyValues(String route, Map<String, String> values, String keySeparator, String pairSeparator) {

        String key;
        String pair;

        if (route != null && !"".equals(route)) {
            while (true) {

                // i == -1 marks the final pair; the loop ends after storing it.
                int i = route.indexOf(pairSeparator);
                // last pair
                if (i == -1) {
                    pair = route;
                } else {
                    pair = route.substring(0, i);
                    // Drops the consumed pair and its separator so the next pass starts at the
                    // following pair.
                    route = route.substring(route.indexOf(pairSeparator) + 1);
                }
                // Only the first key separator splits the pair, so "k=a=b" stores "k" -> "a=b",
                // and "k=" stores an empty-string value.
                key = pair.substring(0, pair.indexOf(keySeparator));
                String value = pair.substring(pair.indexOf(keySeparator) + 1);
                values.put(key, value);
                if (i <= -1) {
                    break;
                }
            }
        }
    }

    /**
     * True when "dcm" occurs anywhere in the text, not only as a key.
     */
    public static boolean containsDcm(String route) {
        return route != null && !"".equals(route) && route.indexOf("dcm") >= 0;
    }

    /**
     * The presence of "tax-free-distance" alone decides whether the tariff block is applied; the
     * other tax keys may be missing and then fall back to defaults.
     */
    public static boolean hasTaxSettings(Map<String, String> state) {
        return state != null && !state.isEmpty() && state.containsKey("tax-free-distance");
    }

    /**
     * Returns null for a null or empty map, otherwise a PassengerOrder filled from the keys it
     * recognises; unknown keys are ignored. Numeric fields are parsed without a try/catch, so a
     * malformed number throws NumberFormatException.
     */
    public static PassengerOrder parsePassengerState(Map<String, String> passState) {
        PassengerOrder result = null;
        if (passState != null && !passState.isEmpty()) {
            // Runs before the order is built, so the taximeter tariff is updated from the same
            // state snapshot.
            if (hasTaxSettings(passState)) {
                applyTaxSettings(passState);
            }
            result = new PassengerOrder();
            // Each key is tested against independent ifs, and a key matches at most one of them.
            for (String k :
                    passState.keySet()) {
                String stateValue = passState.get(k);
                if ("st".equals(k)) {
                    result.setStatus(Integer.parseInt(stateValue));
                }
                if ("pln".equals(k)) {
                    result.setRating(Integer.parseInt(stateValue));
                }
                if ("pl".equals(k)) {
                    result.setPlace(stateValue);
                }
                if ("r".equals(k)) {
                    result.setPassengerNote(stateValue);
                }
                // Values other than "1" or "2" leave the ticket type as the PassengerOrder already
                // had it.
                if ("cr".equals(k)) {
                    if ("1".equals(stateValue)) {
                        result.setTicketType(TicketType.TICKET);
                    }
                    if ("2".equals(stateValue)) {
                        result.setTicketType(TicketType.NO_TICKET);
                    }
                }
                if ("t".equals(k)) {
                    result.setCreatedAt(Long.parseLong(stateValue));
                }
                if ("wt".equals(k)) {
                    result.setPickupTime(Long.parseLong(stateValue));
                }
                if ("rp".equals(k)) {
                    result.setFixedPrice(Integer.parseInt(stateValue));
                }
                if ("dc".equals(k)) {
                    result.setPriority(Integer.parseInt(stateValue));
                }
                if ("cmsk".equals(k)) {
                    result.setDispatchTime(Long.parseLong(stateValue));
                }
                if ("has99".equals(k)) {
                    // Both SOS flags are true only for the exact value "1"; any other present
                    // value sets them false.
                    result.setSos("1".equals(stateValue));
                }
                if ("m99".equals(k)) {
                    result.setOwnSos("1".equals(stateValue));
                }
                if ("balance".equals(k)) {
                    result.setBalance(Float.parseFloat(stateValue));
                }
                if ("plto".equals(k)) {
                    result.setDestination(stateValue);
                }
                if ("lat".equals(k)) {
                    result.setPickupLat(Double.parseDouble(stateValue));
                }
                if ("lon".equals(k)) {
                    result.setPickupLon(Double.parseDouble(stateValue));
                }
                if ("dlat".equals(k)) {
                    result.setDropLat(Double.parseDouble(stateValue));
                }
                if ("dlon".equals(k)) {
                    result.setDropLon(Double.parseDouble(stateValue));
                }
                if ("price-addons".equals(k) && stateValue != null && !"".equals(stateValue)) {
                    // A comma-separated list of addon ids: "3,7" becomes {3, 7}. The length check
                    // matters because "," splits to an empty array, so no ids are set. An empty
                    // item, as in "3,,7", makes parseInt throw.
                    String[] s = stateValue.split(",");
                    if (s != null && s.length > 0) {
                        int[] ids = new int[s.length];
                        int i = 0;
                        for (String s1 : s) {
                            ids[i++] = Integer.parseInt(s1);
                        }
                        result.setPriceAddons(ids);
                    }
                }
                if ("b-balance".equals(k)) {
                    result.setBonusBalance(Integer.parseInt(stateValue));
                }
                if ("bns".equals(k)) {
                    result.setBonuses(Integer.parseInt(stateValue));
                }
                if ("m".equals(k)) {
                    result.setComment(stateValue);
                }
                if ("anncnt".equals(k)) {
                    result.setAnnouncementCount(Integer.parseInt(stateValue));
                }
                if ("op".equals(k)) {
                    result.setOverprice(Integer.parseInt(stateValue));
                }
                if ("dtwn".equals(k)) {
                    result.setCity(stateValue);
                }
                if ("dstr".equals(k)) {
                    result.setStreet(stateValue);
                }
                if ("dh".equals(k)) {
                    result.setHouse(stateValue);
                }
                if ("cldscnt".equals(k)) {
                    result.setClientDiscount(Double.parseDouble(stateValue));
                }
                if ("sop".equals(k)) {
                    result.setServiceOverprice(Integer.parseInt(stateValue));
                }
                if ("sid".equals(k)) {
                    result.setRideId(Integer.parseInt(stateValue));
                }
            }
        }
        return result;
    }

    /**
     * Appends one Notification2 per outer record, using its integer key as id, sender from "from",
     * text from "m" and time from "dt". A record that fails while being built, such as a "dt" that
     * does not match "dd.MM.yyyy HH:mm", is dropped silently. A non-integer outer key is parsed
     * outside the try and throws.
     */
    public static void parseMessages(String response, List<Notification2> msgs) {
        int id;
        String route = response;
        if (route != null && !"".equals(route)) {
            // Created per call; SimpleDateFormat holds parse state, so each call gets its own
            // instance.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Map<String, String> responseValues = new LinkedHashMap<String, String>();
            parseKeyValues(response, responseValues);
            Map<String, String> orderValues = new HashMap<String, String>();

            if (responseValues.size() > 0) {
                for (Object key : responseValues.keySet()) {
                    orderValues.clear();
                    id = Integer.parseInt((String) key);
                    parseKeyValues(responseValues.get(key), orderValues, "$", "#");
                    try {
                        // When "rd" is "1", the read time is set to the current device time,
                        // because the wire carries only a flag; otherwise it stays null.
                        Notification2 note = new Notification2(id, orderValues.get("from"), null, orderValues.get("m"),
                                orderValues.get("dt") != null ? dateFormat.parse(orderValues.get("dt")) : null,
                                orderValues.get("rd") != null && "1".equals(orderValues.get("rd")) ? new Date() : null, null, null, 0);
                        msgs.add(note);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * True only when the text begins with "st".
     */
    public static boolean startsWithState(String route) {
        return route != null && !"".equals(route) && route.startsWith("st");
    }

    /**
     * Does the same "key=value|key=value" split as parseKeyValues with its default separators, but
     * into a new HashMap that does not keep order, and without the null/empty guard. Null throws
     * NullPointerException, and an empty string fails on the missing "=".
     */
    public static Map<String, String> toMap(String route) {
        String key;
        String pair;
        Map<String, String> result = new HashMap<String, String>();

        while (true) {

            int i = route.indexOf("|");
            // last pair
            if (i == -1) {
                pair = route;
            } else {
                pair = route.substring(0, i);
                route = route.substring(route.indexOf("|") + 1);
            }

            key = pair.substring(0, pair.indexOf("="));
            String value = pair.substring(pair.indexOf("=") + 1);

            result.put(key, value);
            if (i <= -1) {
                break;
            }
        }

        return result;
    }

    /**
     * Appends one Account per outer record, built from the "uid", "mp" and "ed" fields. The outer
     * keys are not used, and a missing field is passed as null.
     */
    public static void parseAccounts(String response, List<Account> accounts) {
        String route = response;
        if (route != null && !"".equals(route)) {
            Map<String, String> accountValues = new LinkedHashMap<String, String>();
            parseKeyValues(response, accountValues);
            Map<String, String> orderValues = new HashMap<String, String>();

            if (accountValues.size() > 0) {
                for (Object account : accountValues.keySet()) {
                    orderValues.clear();
                    parseKeyValues(accountValues.get(account), orderValues, "$", "#");
                    Account a = new Account(orderValues.get("uid"), orderValues.get("mp"), orderValues.get("ed"));
                    accounts.add(a);
                }
            }
        }
    }

    /**
     * Reads each tariff value from state independently and falls back to the matching Taximeter
     * static when it is absent or malformed, so one bad value does not discard the rest. Catching
     * Exception covers both cases: Integer.parseInt(null) throws NumberFormatException and
     * Float.parseFloat(null) throws NullPointerException. The collected values are then handed to
     * Taximeter.applyTariff in one call.
     */
    public static void applyTaxSettings(Map<String, String> state) {
        int taxStartValue;
        try {
            taxStartValue = Integer.parseInt(state.get("tax-start-value"));
        } catch (Exception e) {
            taxStartValue = Taximeter.baseFare;
        }
        int taxFreeDuration;
        try {
            taxFreeDuration = Integer.parseInt(state.get("tax-free-time"));
        } catch (Exception e) {
            taxFreeDuration = Taximeter.maxWaitMinutes;
        }

        float taxStandMaxSpeed;
        try {
            taxStandMaxSpeed = Float.parseFloat(state.get("tax-stand-max-speed"));
        } catch (Exception e) {
            taxStandMaxSpeed = Taximeter.standSpeed;
        }

        float taxJamMaxSpeed;
        try {
            taxJamMaxSpeed = Float.parseFloat(state.get("tax-jam-max-speed"));
        } catch (Exception e) {
            taxJamMaxSpeed = Taximeter.slowSpeed;
        }

        float taxStandPricePerMin;
        try {
            taxStandPricePerMin = Float.parseFloat(state.get("tax-stand-price-per-min"));
        } catch (Exception e) {
            taxStandPricePerMin = Taximeter.standRatePerMinute;
        }

        float taxJamPricePerMin;
        try {
            taxJamPricePerMin = Float.parseFloat(state.get("tax-jam-price-per-min"));
        } catch (Exception e) {
            taxJamPricePerMin = Taximeter.slowRatePerMinute;
        }
        float taxMovePricePerKm;
        try {
            taxMovePricePerKm = Float.parseFloat(state.get("tax-move-price-per-km"));
        } catch (Exception e) {
            taxMovePricePerKm = Taximeter.ratePerKm;
        }
        int taxStandBufferTime;
        try {
            taxStandBufferTime = Integer.parseInt(state.get("tax-stand-buffer-time"));
        } catch (Exception e) {
            taxStandBufferTime = Taximeter.standWaitLimit;
        }
        int taxJamBufferTime;
        try {
            taxJamBufferTime = Integer.parseInt(state.get("tax-jam-buffer-time"));
        } catch (Exception e) {
            taxJamBufferTime = Taximeter.extraLimit;
        }
        int taxFreeDistance;
        try {
            taxFreeDistance = Integer.parseInt(state.get("tax-free-distance"));
        } catch (Exception e) {
            taxFreeDistance = Taximeter.freeDistance;
        }
        // Passed through as raw text, and null when the key is absent.
        String perKmPrices = state.get("per-km-prices");
        // Argument order must follow applyTariff's parameter list; several neighbouring arguments
        // share a type, so swapping two of them would still compile.
        Taximeter.applyTariff(taxStartValue, taxFreeDuration, taxStandMaxSpeed, taxJamMaxSpeed, taxStandPricePerMin
                , taxJamPricePerMin, taxMovePricePerKm, taxStandBufferTime, taxJamBufferTime, taxFreeDistance, perKmPrices);
    }

    /**
     * Returns null for a null or empty response, else a list in response order; records with an
     * empty body are skipped. An addon is editable when the "editable" key is missing or equals
     * "1". For example, "5=name$X#editable$0" yields addon 5, named X, not editable. The outer key
     * must be an integer, or parseInt throws.
     */
    public static List<Addon> parseAddons(String response) {
        List<Addon> options = null;
        if (response != null && !"".equals(response)) {
            Map<String, String> addonValues = new LinkedHashMap<>();
            Map<String, String> addonSpecs = new HashMap<>();
            PassengerDataParser.parseKeyValues(response, addonValues);
            if (!addonValues.isEmpty()) {
                options = new ArrayList<>();
                for (String key : addonValues.keySet()) {
                    int id = Integer.parseInt(key);
                    String description = addonValues.get(key);
                    if (description != null && !description.isEmpty()) {
                        addonSpecs.clear();
                        PassengerDataParser.parseKeyValues(description, addonSpecs, "$", "#");
                        if (!addonSpecs.isEmpty()) {
                            options.add(new Addon(id, addonSpecs.get("name"), !addonSpecs.containsKey("editable") || "1".equals(addonSpecs.get("editable")), false));
                        }
                    }
                }
            }
        }
        return options;
    }

    /**
     * Builds a two-level integer table: "4=1$100#2$150|6=1$90" gives {4: {1: 100, 2: 150}, 6: {1:
     * 90}}. Returns null only for a null or empty response. Inner entries with empty values are
     * skipped. Any non-integer key or value throws NumberFormatException, and neither level keeps
     * response order.
     */
    public static Map<Integer, Map<Integer, Integer>> parseNestedIntMap(String response) {
        Map<Integer, Map<Integer, Integer>> result = null;
        if (response != null && !"".equals(response)) {
            result = new HashMap<>();
            Map<String, String> rawValues = new HashMap<>();
            Map<String, String> nestedValues = new HashMap<>();
            PassengerDataParser.parseKeyValues(response, rawValues, "=", "|");
            if (!rawValues.isEmpty()) {
                for (String key : rawValues.keySet()) {
                    int id = Integer.parseInt(key);
                    String description = rawValues.get(key);
                    if (description != null && !description.isEmpty()) {
                        nestedValues.clear();
                        PassengerDataParser.parseKeyValues(description, nestedValues, "$", "#");
                        if (!nestedValues.isEmpty()) {
                            for (String nestedKey : nestedValues.keySet()) {
                                int nestedId = Integer.parseInt(nestedKey);
                                String value = nestedValues.get(nestedKey);
                                if (value != null && !value.isEmpty()) {
                                    Integer nestedValue = Integer.parseInt(value);
                                    // Creates the inner map on first use, so an outer id with no
                                    // usable values is absent rather than mapped to an empty map.
                                    Map<Integer, Integer> cost = result.get(id);
                                    if (cost == null) {
                                        cost = new HashMap<>();
                                        result.put(id, cost);
                                    }
                                    cost.put(nestedId, nestedValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns one AppLink per non-empty outer record, built from "name", "pkg-name", "uri-pattern"
     * and "alt-uri", any of which may be null if absent. The list is created on the first usable
     * record, so the result stays null when there is none; outer keys are ignored.
     */
    public static List<AppLink> parseAppLinks(String response) {
        List<AppLink> links = null;
        if (response != null && !response.isEmpty()) {
            Map<String, String> appLinkNumbers = new LinkedHashMap<>();
            PassengerDataParser.parseKeyValues(response, appLinkNumbers, "=", "|");
            if (!appLinkNumbers.isEmpty()) {
                Map<String, String> appLinkDescriptions = new HashMap<>();
                for (String key : appLinkNumbers.keySet()) {
                    // Cleared before each record, so fields missing from it read as null rather
                    // than keeping values from the previous link.
                    appLinkDescriptions.clear();
                    String description = appLinkNumbers.get(key);
                    if (description != null && !description.isEmpty()) {
                        PassengerDataParser.parseKeyValues(description, appLinkDescriptions, "$", "#");
                        if (links == null) {
                            links = new ArrayList<>();
                        }
                        links.add(new AppLink(appLinkDescriptions.get("name"), appLinkDescriptions.get("pkg-name"), appLinkDescriptions.get("uri-pattern"), appLinkDescriptions.get("alt-uri")));
                    }
                }

            }

        }

        return links;
    }

    /**
     * Returns one TripInfo per well-formed outer record. "id", "sid", "pr", "cms" and "hcnt" are
     * required, while "start-dt" and "end-dt" are optional and give null dates when empty or
     * missing. A record with a missing required number or a malformed value throws inside the try
     * and is dropped.
     */
    public static List<TripInfo> parseCommissionPeriods(String response) {
        List<TripInfo> periods = null;
        if (response != null && !response.isEmpty()) {
            Map<String, String> periodsIndexed = new LinkedHashMap<>();
            PassengerDataParser.parseKeyValues(response, periodsIndexed, "=", "|");
            Map<String, String> periodSpecs = new HashMap<>();
            for (String k :
                    periodsIndexed.keySet()) {
                periodSpecs.clear();
                String periodSettings = periodsIndexed.get(k);
                if (periodSettings != null && !periodSettings.isEmpty()) {
                    PassengerDataParser.parseKeyValues(periodSettings, periodSpecs, "$", "#");
                    // The list is created before the fields are parsed. A response whose non-empty
                    // records all fail therefore gives an empty list, while one with no non-empty
                    // record gives null.
                    if (periods == null) {
                        periods = new ArrayList<>();
                    }
                    try {
                        int periodId = Integer.parseInt(periodSpecs.get("id"));
                        String periodName = periodSpecs.get("name");
                        int sid = Integer.parseInt(periodSpecs.get("sid"));
                        int price = Integer.parseInt(periodSpecs.get("pr"));
                        // Commission is parsed by TextFormats.preciseDecimalFormat instead of
                        // Double.parseDouble, so its accepted syntax is set by that formatter.
                        double commission = TextFormats.preciseDecimalFormat.get().parse(periodSpecs.get("cms")).doubleValue();
                        int hours = Integer.parseInt(periodSpecs.get("hcnt"));
                        Date start = null;
                        String fromText = periodSpecs.get("start-dt");
                        if (fromText != null && !fromText.isEmpty()) {
                            start = TextFormats.isoMinuteFormat.get().parse(fromText);
                        }
                        Date end = null;
                        String endText = periodSpecs.get("end-dt");
                        if (endText != null && !endText.isEmpty()) {
                            end = TextFormats.isoMinuteFormat.get().parse(endText);
                        }
                        periods.add(new TripInfo(periodId, sid, periodName, start, end, hours, commission, price));
                    } catch (Exception e) {
                        // malformed entries are skipped
                    }
                }
            }
        }
        return periods;
    }
}
