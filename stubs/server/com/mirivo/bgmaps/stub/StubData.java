/*
 * Stand-in for the map web service's data (stubs/server, test use only): a small in-memory data
 * set (regions, scales, POI categories, POIs, street addresses, weather per city) and the stores
 * for what the app creates (accounts, sessions, links, own POIs, reports and complaints).
 * Coordinates are X = longitude, Y = latitude in decimal degrees, as the app uses them.
 */
package com.mirivo.bgmaps.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StubData {
    /** Metres per degree of longitude and of latitude at latitude 42. */
    static final double M_PER_DEG_X = 82850, M_PER_DEG_Y = 111195;
    static final int TILE = 256;
    static final String MAP_VERSION = "24011500";
    /** Country bound, shared by every scale so that tile indices are global. */
    static final double LEFT = 22.3, BOTTOM = 41.2, RIGHT = 28.7, TOP = 44.25;

    record Region(String alias, String name, int type, double left, double bottom, double right, double top,
                  boolean complaints, String... scales) {
        boolean contains(double x, double y) { return x >= left && x <= right && y >= bottom && y <= top; }
        double cx() { return (left + right) / 2; }
        double cy() { return (bottom + top) / 2; }
    }

    record Scale(String alias, String name, double mpp) {
        int tilesX() { return (int) Math.ceil((RIGHT - LEFT) * M_PER_DEG_X / mpp / TILE); }
        int tilesY() { return (int) Math.ceil((TOP - BOTTOM) * M_PER_DEG_Y / mpp / TILE); }
    }

    record Category(int id, String name, int edit, boolean city, boolean bg, boolean vip) {}

    record Address(int id, String name, String region, double x, double y) {
        String linkKey() { return keyOf("adr" + id); }
    }

    record Weather(String city, String id, int temp, String sky) {}

    record Report(int id, String owner, String kind, String text, double x, double y) {}

    static final class Poi {
        int id, category, shape = 1;
        String name, description, link = "", region, owner, linkKey, geometry = "";
        double x, y, minX, minY, maxX, maxY;
    }

    static final class Link {
        String key, owner, scale, region, header, description;
        double x, y;
        boolean anonymous;
    }

    static final class Account {
        String email, password, first = "", last = "", phone = "";
    }

    static final class Session {
        String pid, keyText, owner;
        byte[] key;
        Account account;
    }

    final List<Region> regions = List.of(
            new Region("bg", "България", 0, LEFT, BOTTOM, RIGHT, TOP, false, "m50k", "m100k", "m250k", "m500k"),
            new Region("sofia", "София", 1, 23.2, 42.6, 23.45, 42.78, true, "m5k", "m10k", "m20k"),
            new Region("plovdiv", "Пловдив", 1, 24.65, 42.1, 24.82, 42.2, false, "m5k", "m10k", "m20k"),
            new Region("varna", "Варна", 1, 27.82, 43.17, 27.98, 43.26, false, "m5k", "m10k", "m20k"),
            new Region("sunny_beach", "Слънчев бряг", 2, 27.70, 42.675, 27.72, 42.70, false, "m5k", "m10k", "m20k"));

    final List<Scale> scales = List.of(
            new Scale("m5k", "1:5000", 1.25), new Scale("m10k", "1:10000", 2.5), new Scale("m20k", "1:20000", 5),
            new Scale("m50k", "1:50000", 12.5), new Scale("m100k", "1:100000", 25),
            new Scale("m250k", "1:250000", 62.5), new Scale("m500k", "1:500000", 125));

    final List<Category> categories = List.of(
            new Category(1, "Ресторанти", 1, true, false, false),
            new Category(2, "Хотели", 2, true, true, false),
            new Category(3, "Бензиностанции", 3, true, true, false),
            new Category(4, "Паркове", 0, true, false, false),
            new Category(10, "Банка Партньор", 0, true, true, true));

    /** Category groups, each a name and its category ids; the app numbers them in this order. */
    final List<Map.Entry<String, int[]>> groups = List.of(Map.entry("Храна и нощувки", new int[] {1, 2}),
            Map.entry("Транспорт", new int[] {3}), Map.entry("Природа", new int[] {4}), Map.entry("Партньори", new int[] {10}));

    final List<Address> addresses = List.of(
            new Address(1, "бул. Витоша 1", "sofia", 23.321000, 42.695300),
            new Address(2, "бул. Витоша 20", "sofia", 23.319800, 42.692600),
            new Address(3, "бул. Витоша 50", "sofia", 23.317600, 42.688900),
            new Address(4, "ул. Граф Игнатиев 10", "sofia", 23.326300, 42.692400),
            new Address(5, "бул. Цар Освободител 4", "sofia", 23.327600, 42.695900),
            new Address(6, "ул. Шишман 15", "sofia", 23.327900, 42.692200),
            new Address(7, "бул. България 88", "sofia", 23.294900, 42.672500),
            new Address(8, "бул. Александър Малинов 31", "sofia", 23.377200, 42.650900),
            new Address(9, "ул. Княз Александър I 25", "plovdiv", 24.748600, 42.146400),
            new Address(10, "бул. Княз Борис I 10", "varna", 27.915500, 43.204100));

    final List<Weather> weather = List.of(
            new Weather("sofia", "100727011", 18, "cloudy"), new Weather("plovdiv", "100728193", 22, "sunny"),
            new Weather("varna", "100726050", 20, "sunny"), new Weather("burgas", "100732770", 19, "rain"),
            new Weather("sunny_beach", "106355005", 24, "sunny"));

    final List<Poi> pois = new ArrayList<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    private int nextId = 1000;
    private final Random random = new Random();

    StubData() {
        poi(1, "Ресторант Витоша", "Българска кухня", "sofia", 23.319000, 42.693000);
        poi(1, "Механа Старата къща", "Традиционна механа", "sofia", 23.326000, 42.690000);
        poi(1, "Пицария Център", "Пици и паста", "sofia", 23.321500, 42.698500);
        poi(2, "Хотел Централ", "Три звезди", "sofia", 23.322500, 42.696500).link = "www.hotel-central.example";
        poi(2, "Хотел Родина", "Четири звезди", "sofia", 23.305000, 42.693000);
        poi(2, "Хотел Тримонциум", "Централен хотел", "plovdiv", 24.751000, 42.142000);
        poi(3, "Бензиностанция Цариградско", "Денонощна", "sofia", 23.370000, 42.670000);
        poi(3, "Бензиностанция Аспарухово", "Денонощна", "varna", 27.895000, 43.185000);
        poi(10, "Банка Партньор - клон Център", "Банков клон и банкомат", "sofia", 23.320500, 42.695500);
        poi(10, "Банка Партньор - клон Младост", "Банков клон", "sofia", 23.378000, 42.650000);
        Poi park = poi(4, "Южен парк", "Парк", "sofia", 23.307500, 42.680000);
        park.shape = 3;
        park.geometry = String.format(Locale.ENGLISH, "POLYGON ((%s))",
                "23.300000 42.675000,23.315000 42.675000,23.315000 42.685000,23.300000 42.685000,23.300000 42.675000");
        park.minX = 23.3; park.minY = 42.675; park.maxX = 23.315; park.maxY = 42.685;
        Account a = new Account();
        a.email = "test@example.com";
        a.password = "secret";
        a.first = "Иван";
        a.last = "Петров";
        a.phone = "0888123456";
        accounts.put(a.email.toLowerCase(Locale.ROOT), a);
    }

    private Poi poi(int category, String name, String description, String region, double x, double y) {
        Poi p = new Poi();
        p.id = pois.size() + 1;
        p.category = category;
        p.name = name;
        p.description = description;
        p.region = region;
        p.linkKey = keyOf("poi" + p.id);
        p.x = p.minX = p.maxX = x;
        p.y = p.minY = p.maxY = y;
        pois.add(p);
        return p;
    }

    /** A 32-hex-digit record key; the app reads hex digits at positions 7 and 9 to rotate Xoror keys. */
    static String keyOf(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    synchronized int newId() { return ++nextId; }

    synchronized Session newSession(String owner, Account account) {
        Session s = new Session();
        s.pid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder k = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        while (k.length() < 32) k.append(chars.charAt(random.nextInt(chars.length())));
        s.keyText = k.toString();
        s.key = s.keyText.getBytes(StandardCharsets.ISO_8859_1);
        s.owner = owner;
        s.account = account;
        sessions.put(s.pid, s);
        return s;
    }

    Region region(String alias) {
        for (Region r : regions) if (r.alias.equalsIgnoreCase(alias)) return r;
        return null;
    }

    /** The first city or resort containing the point, else the country, as the app looks regions up. */
    Region regionAt(double x, double y) {
        for (Region r : regions) if (r.type != 0 && r.contains(x, y)) return r;
        return regions.get(0);
    }

    Scale scale(String alias) {
        for (Scale s : scales) if (s.alias.equalsIgnoreCase(alias)) return s;
        return null;
    }

    Category category(int id) {
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    Weather weatherById(String id) {
        for (Weather w : weather) if (w.id.equals(id)) return w;
        return null;
    }

    /** Distance in metres on a sphere. */
    static double metres(double x1, double y1, double x2, double y2) {
        double la1 = Math.toRadians(y1), la2 = Math.toRadians(y2);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Compass sector 1..8 (N, NE, E, SE, S, SW, W, NW) of point 2 as seen from point 1. */
    static int direction(double x1, double y1, double x2, double y2) {
        double deg = Math.toDegrees(Math.atan2((x2 - x1) * M_PER_DEG_X, (y2 - y1) * M_PER_DEG_Y));
        return (int) Math.round((deg + 360) % 360 / 45) % 8 + 1;
    }

    /** A search hit: an address, a POI or a city. */
    record Place(int id, String name, String description, String stype, String type, String region,
                 double x, double y, String linkKey, String link) {}

    private List<Place> places() {
        List<Place> all = new ArrayList<>();
        for (Address a : addresses)
            all.add(new Place(a.id, a.name, region(a.region).name, "adr", "address", a.region, a.x, a.y, a.linkKey(), ""));
        for (Poi p : pois)
            if (p.owner == null)
                all.add(new Place(p.id, p.name, p.description, "poi", "poi", p.region, p.x, p.y, p.linkKey, p.link));
        for (Region r : regions)
            if (r.type != 0)
                all.add(new Place(-1, r.name, regions.get(0).name, "subcity", "city", r.alias, r.cx(), r.cy(), "", ""));
        return all;
    }

    private static String[] words(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
    }

    /** Every word of the text must begin a word of the name. */
    static boolean matches(String name, String text) {
        String[] have = words(name);
        for (String w : words(text)) {
            boolean found = false;
            for (String h : have) found |= h.startsWith(w);
            if (!found) return false;
        }
        return true;
    }

    /** Places whose name matches the text, within the region (the country means everywhere), nearest-sounding first. */
    synchronized List<Place> find(String regionAlias, String text, int limit) {
        List<Place> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        Region r = region(regionAlias);
        boolean everywhere = r == null || r.type == 0;
        for (Place p : places())
            if ((everywhere || p.region.equalsIgnoreCase(r.alias)) && matches(p.name, text)) out.add(p);
        out.sort(Comparator.comparingInt(p -> p.name.length()));
        return out.subList(0, Math.min(Math.max(limit, 0), out.size()));
    }

    /** The nearest address within maxMetres of the point, or null. */
    Address nearestAddress(double x, double y, double maxMetres) {
        Address best = null;
        for (Address a : addresses)
            if (metres(x, y, a.x, a.y) <= maxMetres && (best == null || metres(x, y, a.x, a.y) < metres(x, y, best.x, best.y)))
                best = a;
        return best;
    }
}
