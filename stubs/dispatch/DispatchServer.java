// Stand-in for the company's dispatch server (it can't be had here): a small TCP server speaking the app's
// frame protocol (0x00 0x00 + UTF-8 text + 0xFF 0xFF; request "[id]d=..|p=..|v=..|c=..|...", reply "[id]text").
// It keeps each driver's state (line, order, balance, bonuses, SOS, direction, ...) and computes every reply
// from that state and from the data file it is started with (see dispatch-data.txt beside this file).
// Run alone: java -cp target/classes dispatch.DispatchServer <port> <data file>
package dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchServer {

    public static class Driver {
        public String callName, password, place, pushId, direction, addons, photo, deviceState, idleReport;
        public int balance, bonuses, status = 1, priority;
        public boolean blocked, sos;
        public Order order;
        public Double lat, lon;
        public List<String> sounds = new ArrayList<>();
        public Set<String> readAnnouncements = new HashSet<>();
        public Set<String> refusedOffers = new HashSet<>();
        public Map<String, String> requests = new LinkedHashMap<>();
    }

    public static class Order {
        public String id, list, street, house, destStreet, destHouse, comment, ride;
        public Double lat, lon, dlat, dlon;
        public int price;
        public long createdAt, pickupAt;
        public boolean autoAcceptBlocked;
    }

    // the data file: "[section]" lines, then "key = value" lines; '#' starts a comment line
    public final Map<String, Map<String, String>> data = new LinkedHashMap<>();
    public final Map<String, Driver> drivers = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, long[]> boughtPeriods = new LinkedHashMap<>();
    private ServerSocket serverSocket;

    public DispatchServer(String dataFile) throws IOException {
        Map<String, String> section = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                section = new LinkedHashMap<>();
                data.put(line.substring(1, line.length() - 1), section);
            } else {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        for (Map.Entry<String, String> e : section("drivers").entrySet()) {
            String[] f = fields(e.getValue());
            Driver d = new Driver();
            d.callName = e.getKey();
            d.password = f[0];
            d.balance = Integer.parseInt(f[1]);
            d.bonuses = Integer.parseInt(f[2]);
            d.place = f[3];
            d.blocked = "blocked".equals(f[4]);
            for (int i = 5; i < f.length; i++) {
                d.sounds.add(f[i]);
            }
            drivers.put(d.callName, d);
        }
        for (Map.Entry<String, String> e : section("orders").entrySet()) {
            String[] f = fields(e.getValue());
            Order o = new Order();
            o.id = e.getKey();
            o.list = f[0];
            o.street = f[1];
            o.house = f[2];
            o.destStreet = f[3];
            o.destHouse = f[4];
            o.price = Integer.parseInt(f[5]);
            o.lat = Double.valueOf(f[6]);
            o.lon = Double.valueOf(f[7]);
            o.dlat = Double.valueOf(f[8]);
            o.dlon = Double.valueOf(f[9]);
            o.ride = f[10];
            o.comment = f.length > 11 ? f[11] : "";
            o.autoAcceptBlocked = f.length > 12 && "blocked".equals(f[12]);
            o.createdAt = System.currentTimeMillis();
            orders.put(o.id, o);
        }
    }

    private static String[] fields(String value) {
        return value.split("\\s*,\\s*", -1);
    }

    private Map<String, String> section(String name) {
        Map<String, String> s = data.get(name);
        return s != null ? s : new LinkedHashMap<String, String>();
    }

    private static String list(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int previous = -1, b;
            while ((b = in.read()) != -1) {
                frame.write(b);
                if (previous == 0xFF && b == 0xFF) {
                    byte[] bytes = frame.toByteArray();
                    frame.reset();
                    previous = -1;
                    String request = new String(bytes, 2, bytes.length - 4, StandardCharsets.UTF_8);
                    int close = request.indexOf(']');
                    String reply = request.substring(0, close + 1) + answer(request.substring(close + 1));
                    byte[] text = reply.getBytes(StandardCharsets.UTF_8);
                    out.write(new byte[] { 0, 0 });
                    out.write(text);
                    out.write(new byte[] { (byte) 0xFF, (byte) 0xFF });
                    out.flush();
                    continue;
                }
                previous = b;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized String answer(String request) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : request.split("\\|")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Driver d = drivers.get(q.get("d"));
        if (d == null || !d.password.equals(q.get("p"))) {
            return "st=100|m=Неверный позывной или пароль";
        }
        if (d.blocked) {
            return "st=8|m=Позывной заблокирован";
        }
        if (q.containsKey("lat") && q.containsKey("lon")) {
            d.lat = Double.valueOf(q.get("lat"));
            d.lon = Double.valueOf(q.get("lon"));
        }
        String c = q.get("c");
        String message = null;
        switch (c) {
            case "state":
                offer(d);
                return state(d, null);
            case "tax-params":
                d.pushId = q.get("pushid");
                return state(d, null) + "|" + list(section("tax"));
            case "price-addons-ref":
                return list(section("addons"));
            case "price-addons-prices":
                return list(section("addon-prices"));
            case "places":
                return list(section("places"));
            case "reqs":
                return list(section("requests"));
            case "navmthds":
                return list(section("navigators"));
            case "sntfs": {
                Map<String, String> sounds = new LinkedHashMap<>();
                for (String sound : d.sounds) {
                    sounds.put(String.valueOf(sounds.size() + 1), sound);
                }
                d.sounds.clear();
                return list(sounds);
            }
            case "dc":
                return orderList(d, "dc");
            case "dcnear":
                return orderList(d, "dcnear");
            case "dcfor":
                return orderList(d, "dcfor");
            case "dcadv":
                return orderList(d, "dcadv");
            case "rsvs":
                return orderList(d, "rsvs");
            case "counts": {
                Map<String, String> counts = new LinkedHashMap<>();
                for (String place : section("places").keySet()) {
                    int n = 0;
                    for (Driver other : drivers.values()) {
                        if ((other.status == 2 || other.status == 7) && place.equals(other.place)) {
                            n++;
                        }
                    }
                    counts.put(place, String.valueOf(n));
                }
                return list(counts);
            }
            case "l99": {
                Map<String, String> soses = new LinkedHashMap<>();
                for (Driver other : drivers.values()) {
                    if (other.sos) {
                        soses.put(other.callName, "Позывной " + other.callName
                                + (other.lat != null ? " (" + other.lat + ", " + other.lon + ")" : ""));
                    }
                }
                return list(soses);
            }
            case "antfs": {
                Map<String, String> notes = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : section("announcements").entrySet()) {
                    String[] f = fields(e.getValue());
                    notes.put(e.getKey(), "from$" + f[0] + "#dt$" + f[1] + "#m$" + f[2] + "#rd$"
                            + (d.readAnnouncements.contains(e.getKey()) ? "1" : "0"));
                }
                d.readAnnouncements.addAll(notes.keySet());
                return list(notes);
            }
            case "acqb":
                return list(section("cards"));
            case "stacqp":
                return "rurl=http://taxi.example/driver-acquiring/pay?uid=" + q.get("uid") + "&sum=" + q.get("sum")
                        + "|pareq=" + d.callName + "|termurl=http://taxi.example/driver-acquiring/success|uid=" + q.get("uid");
            case "st":
                return statistics(d);
            case "nocomprds":
                return periods(d);
            case "pbp": {
                Map<String, String> p = section("priority");
                return state(d, null) + "|priority=" + p.get("name") + "|priority_starts=" + p.get("starts")
                        + "|priority_buy_days=" + p.get("days") + "|priority_buy_price=" + p.get("price");
            }
            default:
                message = command(d, c, q);
                return state(d, message);
        }
    }

    // a command that changes the driver's state; returns the message for the driver, if any
    private String command(Driver d, String c, Map<String, String> q) {
        switch (c) {
            case "on":
                if (d.status == 1) {
                    d.status = "2".equals(q.get("stid")) ? 7 : 2;
                }
                return null;
            case "stt":
                if (d.status == 2 || d.status == 7) {
                    d.status = "2".equals(q.get("stid")) ? 7 : 2;
                }
                return null;
            case "off":
                if (d.order != null) {
                    return "Нельзя закончить смену с заказом";
                }
                d.status = 1;
                return null;
            case "ao":
                if (d.status == 3) {
                    d.status = 4;
                    d.order.pickupAt = System.currentTimeMillis() + number(q.get("atime")) * 60000L;
                }
                return null;
            case "ro":
                if (d.order != null) {
                    d.refusedOffers.add(d.order.id);
                    orders.put(d.order.id, d.order);
                    d.order = null;
                    d.status = 2;
                }
                return null;
            case "to": {
                Order o = orders.get(q.get("cid"));
                if (o == null || o.list.equals("offer")) {
                    return "Заказ уже взят другим водителем";
                }
                if (d.status != 2 && d.status != 7) {
                    return "Вы не на линии";
                }
                orders.remove(o.id);
                d.order = o;
                d.order.pickupAt = System.currentTimeMillis() + number(q.get("atime")) * 60000L;
                d.status = 4;
                return null;
            }
            case "ostt":
                if (d.order != null && "1".equals(q.get("stid")) && d.status == 4) {
                    d.status = 5;
                } else if (d.order != null && "7".equals(q.get("stid"))) {
                    d.status = 15;
                }
                return null;
            case "eo":
                if (d.order != null && ("2".equals(q.get("stid")) || "9".equals(q.get("stid")))) {
                    d.order = null;
                    d.addons = null;
                    d.status = 2;
                    return "2".equals(q.get("stid")) ? "Заказ завершен, стоимость " + q.get("pr") + "р." : "Заказ снят";
                }
                return null;
            case "rfp":
                if (d.order != null) {
                    d.order.price = -1;
                }
                return null;
            case "set-price-addons":
                d.addons = q.get("price-addons");
                return null;
            case "req":
                d.requests.put(q.get("id"), q.containsKey("r") ? q.get("r") : "");
                return "Запрос отправлен в диспетчерскую";
            case "ccl":
                return "Ожидайте соединения с клиентом";
            case "cm":
                return "Оператор перезвонит вам";
            case "99":
                d.sos = true;
                return null;
            case "c99":
                d.sos = false;
                return null;
            case "dirset":
                d.direction = "dtwn=" + q.get("dtwn") + "|dstr=" + q.get("dstr") + "|dh=" + q.get("dh");
                return null;
            case "dirclear":
                d.direction = null;
                return null;
            case "mdao":
                d.deviceState = q.get("devstate");
                return null;
            case "ms":
                d.idleReport = q.get("at") + "/" + q.get("lt");
                return null;
            case "car-photo":
                d.photo = q.get("photo");
                return "Фото автомобиля получено";
            case "trnsfr":
            case "trnsfrb": {
                Driver to = drivers.get(q.get("rcn"));
                int sum = number(q.get("sum"));
                boolean bonuses = c.equals("trnsfrb");
                if (to == null || to == d) {
                    return "Получатель не найден";
                }
                if (sum <= 0 || sum > (bonuses ? d.bonuses : d.balance)) {
                    return bonuses ? "Недостаточно бонусов" : "Недостаточно средств на балансе";
                }
                if (bonuses) {
                    d.bonuses -= sum;
                    to.bonuses += sum;
                } else {
                    d.balance -= sum;
                    to.balance += sum;
                }
                return "Перевод выполнен";
            }
            case "btb": {
                int sum = number(q.get("sum"));
                if (sum <= 0 || sum > d.bonuses) {
                    return "Недостаточно бонусов";
                }
                d.bonuses -= sum;
                d.balance += sum;
                return "Бонусы переведены на баланс";
            }
            case "pb": {
                int price = number(section("priority").get("price"));
                if (price > d.bonuses) {
                    return "Недостаточно бонусов";
                }
                d.bonuses -= price;
                d.priority++;
                return "Приоритет куплен";
            }
            case "apply-nocomprds": {
                String id = q.get("ids");
                String value = section("periods").get(id);
                if (value == null || boughtPeriods.containsKey(d.callName + "/" + id)) {
                    return "Период уже приобретен";
                }
                int price = number(fields(value)[2]);
                if (price > d.balance) {
                    return "Недостаточно средств на балансе";
                }
                d.balance -= price;
                long now = System.currentTimeMillis();
                boughtPeriods.put(d.callName + "/" + id, new long[] { now, now + number(fields(value)[4]) * 3600000L });
                return "Период приобретен";
            }
            default:
                return null;
        }
    }

    // a free driver who asks for the state is offered the order marked for offering
    private void offer(Driver d) {
        if (d.status == 2 && d.order == null) {
            for (Order o : orders.values()) {
                if (o.list.equals("offer") && !d.refusedOffers.contains(o.id)) {
                    orders.remove(o.id);
                    d.order = o;
                    d.status = 3;
                    return;
                }
            }
        }
    }

    private String state(Driver d, String message) {
        boolean otherSos = false;
        int unread = 0;
        for (Driver other : drivers.values()) {
            otherSos |= other != d && other.sos;
        }
        for (String id : section("announcements").keySet()) {
            unread += d.readAnnouncements.contains(id) ? 0 : 1;
        }
        StringBuilder sb = new StringBuilder("st=").append(d.status).append("|balance=").append(d.balance)
                .append("|b-balance=").append(d.bonuses).append("|dc=").append(d.priority)
                .append("|has99=").append(otherSos ? 1 : 0).append("|m99=").append(d.sos ? 1 : 0)
                .append("|anncnt=").append(unread);
        Order o = d.order;
        if (o != null) {
            sb.append("|pl=").append(o.street).append(", д. ").append(o.house)
                    .append("|plto=").append(o.destStreet).append(", д. ").append(o.destHouse)
                    .append("|r=").append(o.comment).append("|t=").append(o.createdAt)
                    .append("|lat=").append(o.lat).append("|lon=").append(o.lon)
                    .append("|dlat=").append(o.dlat).append("|dlon=").append(o.dlon).append("|sid=").append(o.ride);
            if (o.price >= 0) {
                sb.append("|rp=").append(o.price);
            }
            if (d.status == 4 && o.pickupAt > 0) {
                sb.append("|wt=").append(o.pickupAt);
            }
            if (d.addons != null && !d.addons.isEmpty()) {
                sb.append("|price-addons=").append(d.addons);
            }
        } else if (d.status == 2 || d.status == 7) {
            sb.append("|pl=").append(d.place);
        }
        if (d.direction != null) {
            sb.append('|').append(d.direction);
        }
        if (!d.sounds.isEmpty()) {
            sb.append("|sncnt=").append(d.sounds.size());
        }
        Map<String, String> conflicts = section("conflicting-apps");
        if (conflicts.containsKey("fa")) {
            sb.append("|fa=").append(conflicts.get("fa")).append("|fam=").append(conflicts.get("fam"));
        }
        if (message != null) {
            sb.append("|m=").append(message);
        }
        return sb.toString();
    }

    private String orderList(Driver d, String name) {
        StringBuilder sb = new StringBuilder();
        for (Order o : orders.values()) {
            if (!o.list.equals(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(o.id).append("=dcm$").append(name).append("#str$").append(o.street).append("#h$").append(o.house)
                    .append("#dstr$").append(o.destStreet).append("#dh$").append(o.destHouse)
                    .append("#pr$").append(o.price).append("#t$").append(o.createdAt)
                    .append("#lat$").append(o.lat).append("#lon$").append(o.lon)
                    // the distance from the driver only when the driver's position is known
                    .append(d.lat != null ? "#distance$" + String.format(java.util.Locale.ROOT, "%.1f", haversineKm(d.lat, d.lon, o.lat, o.lon)) : "")
                    .append(o.autoAcceptBlocked ? "#call-state$1" : "");
        }
        return sb.toString();
    }

    private String statistics(Driver d) {
        StringBuilder sb = new StringBuilder();
        sb.append("balance").append(section("periods").isEmpty() ? "" : ",no-comission-periods")
                .append("#Баланс:").append(d.balance).append(" р.");
        sb.append("|bonuses#Бонусы:").append(d.bonuses);
        sb.append("|carphoto#Фото автомобиля:").append(d.photo != null ? "получено" : "нет");
        sb.append("|Приоритет:").append(d.priority);
        for (Map.Entry<String, String> e : section("statistics").entrySet()) {
            sb.append('|').append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private String periods(Driver d) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : section("periods").entrySet()) {
            // id = name, sid, price, commission, hours
            String[] f = fields(e.getValue());
            String text = "id$" + e.getKey() + "#name$" + f[0] + "#sid$" + f[1] + "#pr$" + f[2] + "#cms$" + f[3] + "#hcnt$" + f[4];
            long[] bought = boughtPeriods.get(d.callName + "/" + e.getKey());
            if (bought != null) {
                text += "#start-dt$" + format.format(new Date(bought[0])) + "#end-dt$" + format.format(new Date(bought[1]));
            }
            result.put(e.getKey(), text);
        }
        return list(result);
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args[1]);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Dispatch stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
