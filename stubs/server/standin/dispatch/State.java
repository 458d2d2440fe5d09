// Dispatch-server stand-in: the server's state in memory (users from users.csv, orders, units from units.csv, named points from streets.csv) and the drivers' side.
package standin.dispatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class State {
    public static class User {
        public int id;
        public String email, password, name, surname, phone, firebaseToken;
        public boolean verified;
        public boolean company; // may book on the company's account
    }

    public static class Unit {
        public int id, heading, status, host; // host: the IdAlternateHost of its company
        public String code, plate, driver, phone, model;
        public double lat, lon;
        public Order order;
    }

    public static class Street { // a named point, for the address messages
        public int id;
        public String name;
        public double lat, lon;
    }

    public static class Message {
        public int id, type; // type: SmsType, 3 = written by the customer
        public String text;
    }

    public static class Order {
        public int id, host = 1; // host: the IdAlternateHost it was booked on
        public User user; // null for an anonymous order
        public String imei, address, destinationAddress, remark;
        public int people = 1;
        public double lat, lon, destinationLat, destinationLon; // destination 0,0 = none
        public boolean preorder;
        public long bookAt, arriveBy, pickedUpAt, droppedOffAt; // arriveBy: set by a dispatcher, 0 = none
        public int step = SEARCHING, cancelType; // cancelType 0 = not cancelled
        public Unit unit;
        public double fare;
        public final List<Message> messages = new ArrayList<>();
        public float rating;
        public String ratingNote;
    }

    // the ride, one step per status poll
    public static final int SEARCHING = 0, TAXI_COMING = 1, AT_PICKUP = 2, IN_CAR = 3, COMPLETE = 4, NO_ORDER = 5;
    public static final int UNIT_FREE = 0, UNIT_BUSY = 2;
    public static final double CITY_SPEED = 30 / 3.6; // m/s

    // the default tariff
    public static final double priceKm = 65, startFee = 200, waitTimeHour = 600;

    // ekstra mode: the company hosts by IdAlternateHost (1 = R.string.host's, 2 = a second company's);
    // host = the one answering now, 0 = the ekstra ws host or the intermediate host
    public static final String[] hosts = {null, null, "localhost:8445"};
    public static int host = 1;

    // the newest build of the app on offer (version code, download address)
    public static int appVersion;
    public static String appUrl;

    public static final List<User> users = new ArrayList<>();
    public static final List<Order> orders = new ArrayList<>();
    public static final List<Unit> units = new ArrayList<>();
    public static final List<Street> streets = new ArrayList<>();
    public static final java.util.Map<String, Integer> ekstraIds = new java.util.HashMap<>(); // device imei -> EkstraIdAppUser
    private static int nextId;

    /** The state as freshly loaded: the users and units of the data files, no orders, the defaults. */
    public static synchronized void reset() {
        users.clear();
        orders.clear();
        units.clear();
        streets.clear();
        ekstraIds.clear();
        nextId = 1;
        appVersion = 89;
        appUrl = "";
        for (String[] f : rows("units.csv")) {
            Unit u = new Unit();
            u.id = Integer.parseInt(f[0]);
            u.code = f[1];
            u.plate = f[2];
            u.driver = f[3];
            u.phone = f[4];
            u.model = f[5];
            u.lat = Double.parseDouble(f[6]);
            u.lon = Double.parseDouble(f[7]);
            u.heading = Integer.parseInt(f[8]);
            u.status = Integer.parseInt(f[9]);
            u.host = Integer.parseInt(f[10]);
            units.add(u);
        }
        for (String[] f : rows("users.csv")) addUser(f[0], f[1], f[2], f[3], f[4]).verified = Boolean.parseBoolean(f[5]);
        for (String[] f : rows("streets.csv")) {
            Street s = new Street();
            s.id = Integer.parseInt(f[0]);
            s.name = f[1];
            s.lat = Double.parseDouble(f[2]);
            s.lon = Double.parseDouble(f[3]);
            streets.add(s);
        }
    }

    /** The comma-separated fields of each line of a data file in stubs/server (no comments, no blank lines). */
    private static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/server", file), StandardCharsets.UTF_8))
                if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split(","));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static User addUser(String email, String password, String name, String surname, String phone) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.name = name;
        u.surname = surname;
        u.phone = phone;
        users.add(u);
        return u;
    }

    public static User user(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** LoginStatus: 0 logged in, 1 unknown user or wrong password, 2 not verified. */
    public static int login(String email, String password) {
        User u = user(email);
        if (u == null || !u.password.equals(password)) return 1;
        return u.verified ? 0 : 2;
    }

    public static Order addOrder(User user, String imei, double lat, double lon, String address) {
        Order o = new Order();
        o.id = nextId++;
        o.user = user;
        o.imei = imei;
        o.lat = lat;
        o.lon = lon;
        o.address = address;
        o.bookAt = System.currentTimeMillis();
        orders.add(o);
        return o;
    }

    public static Order order(int id) {
        for (Order o : orders) if (o.id == id) return o;
        return null;
    }

    /** The orders of this user (or, when user is null, of this device), oldest first. */
    public static List<Order> ordersOf(User user, String imei) {
        List<Order> found = new ArrayList<>();
        for (Order o : orders)
            if (user != null ? o.user == user : o.user == null && java.util.Objects.equals(o.imei, imei)) found.add(o);
        return found;
    }

    /** The order of this user (or, when user is null, of this device) that is not over yet. */
    public static Order currentOrder(User user, String imei) {
        for (Order o : ordersOf(user, imei)) if (o.step != NO_ORDER) return o;
        return null;
    }

    public static Unit unit(int id) {
        for (Unit u : units) if (u.id == id) return u;
        return null;
    }

    /** Free: on no order and not busy otherwise. */
    public static boolean free(Unit u) {
        return u.status == UNIT_FREE && u.order == null;
    }

    /** host 0: of any company */
    public static Unit nearestFreeUnit(double lat, double lon, int host) {
        Unit best = null;
        for (Unit u : units)
            if (free(u) && (host == 0 || u.host == host)
                    && (best == null || meters(lat, lon, u.lat, u.lon) < meters(lat, lon, best.lat, best.lon))) best = u;
        return best;
    }

    /**
     * Moves the ride one step on: the nearest free unit takes a searching order (a preorder once it
     * is due within 15 minutes), drives to the pickup, takes the customer to the destination, and
     * is free again when the order is over.
     */
    public static void step(Order o) {
        Unit u = o.unit;
        switch (o.step) {
            case SEARCHING:
                if (u == null) u = nearestFreeUnit(o.lat, o.lon, o.host); // else the unit the customer ordered
                if (u == null || o.preorder && o.bookAt > System.currentTimeMillis() + 15 * 60000) return;
                assign(o, u);
                break;
            case TAXI_COMING:
                u.lat = o.lat;
                u.lon = o.lon;
                break;
            case AT_PICKUP:
                o.pickedUpAt = System.currentTimeMillis();
                break;
            case IN_CAR:
                o.droppedOffAt = System.currentTimeMillis();
                if (o.destinationLat != 0 || o.destinationLon != 0) {
                    o.fare = startFee(o.host) + priceKm(o.host) * meters(o.lat, o.lon, o.destinationLat, o.destinationLon) / 1000;
                    u.lat = o.destinationLat;
                    u.lon = o.destinationLon;
                } else {
                    o.fare = startFee(o.host);
                }
                break;
            case COMPLETE:
                release(o);
                break;
            case NO_ORDER:
                return;
        }
        o.step++;
    }

    /** The tariff of a company host: the default one, or the second company's. */
    public static double priceKm(int host) {
        return host == 2 ? 80 : priceKm;
    }

    public static double startFee(int host) {
        return host == 2 ? 250 : startFee;
    }

    /** Status as GetStatus, the dispatcher's and the history lists tell a ride: searching 1, taxi coming and at the pickup 2, in car 3, complete (and over) 4. */
    public static int status(Order o) {
        return new int[] {1, 2, 2, 3, 4, 4}[o.step];
    }

    public static void assign(Order o, Unit u) {
        o.unit = u;
        u.order = o;
        u.status = UNIT_BUSY;
    }

    /** The same EkstraIdAppUser for the same device, a new one for a new device. */
    public static int ekstraId(String imei) {
        return ekstraIds.computeIfAbsent(imei, k -> nextId++);
    }

    /** Ends the order before its time; cancelType as GetCanceledTargetStatus tells it (1-4). */
    public static void cancel(Order o, int cancelType) {
        o.cancelType = cancelType;
        o.step = NO_ORDER;
        release(o);
    }

    private static void release(Order o) {
        if (o.unit != null && o.unit.order == o) {
            o.unit.order = null;
            o.unit.status = UNIT_FREE;
        }
    }

    public static Message addMessage(Order o, String text, int type) {
        Message m = new Message();
        m.id = nextId++;
        m.text = text;
        m.type = type;
        o.messages.add(m);
        return m;
    }

    /** Great-circle distance in metres. */
    public static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Driving time in seconds over that distance at city speed. */
    public static int seconds(double meters) {
        return (int) Math.round(meters / CITY_SPEED);
    }
}
