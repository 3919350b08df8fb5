/*
 * Stand-in for the map web service and the weather service the app talks to (stubs/server, test
 * use only), written from the app's callers: it serves each request that
 * Data_BGMaps/BGMaps_AndroidService and weather/WeatherTask build, from the small data set in
 * StubData, with the reply shapes the app's parsers read. Routes are straight or stepped paths
 * (a routing engine is not rebuilt) and tiles are placeholders (StubImages).
 * It listens on 127.0.0.1; the app reaches it through its settings bgmaps.serviceUrl
 * (http://127.0.0.1:PORT/Android/) and bgmaps.weatherUrl (http://127.0.0.1:PORT/api/bgmaps/).
 */
package com.mirivo.bgmaps.stub;

import com.mirivo.bgmaps.stub.StubData.Account;
import com.mirivo.bgmaps.stub.StubData.Address;
import com.mirivo.bgmaps.stub.StubData.Category;
import com.mirivo.bgmaps.stub.StubData.Link;
import com.mirivo.bgmaps.stub.StubData.Place;
import com.mirivo.bgmaps.stub.StubData.Poi;
import com.mirivo.bgmaps.stub.StubData.Region;
import com.mirivo.bgmaps.stub.StubData.Report;
import com.mirivo.bgmaps.stub.StubData.Scale;
import com.mirivo.bgmaps.stub.StubData.Session;
import com.mirivo.bgmaps.stub.StubData.Weather;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MapServiceStub {
    private static final String NS = " xmlns=\"http://tempuri.org/\"";
    private static final String FALSE = scalar("boolean", "false"), TRUE = scalar("boolean", "true");
    private static final String NO_INT = scalar("int", "-1"), NO_STRING = scalar("string", "");
    private static final String NO_STRINGS = "<ArrayOfString" + NS + "/>", NO_POIS = "<ArrayOfPOI" + NS + "/>";
    private static final String NO_PLACES = "<ArrayOfSearchLocation" + NS + "/>", NO_MAP = "<anyType" + NS + "/>";
    private static final String[] WALK = {"walking", "пеша"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final StubData data = new StubData();
    /** The app version the init reply announces (the app's manifest holds 100, "5.0"). */
    public volatile int appVersionId = 100;
    public volatile String appVersion = "5.0";
    /** False: GetLogo fails, as the real service may. */
    public volatile boolean logos = true;

    private record Reply(int status, String type, byte[] body) {
        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] png) { return new Reply(200, "image/png", png); }

        static Reply status(int status) { return new Reply(status, "text/plain", ("HTTP " + status).getBytes(StandardCharsets.UTF_8)); }
    }

    private MapServiceStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stub on 127.0.0.1 at the given port (0: any free port). */
    public static MapServiceStub start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MapServiceStub stub = new MapServiceStub(server);
        server.createContext("/", stub::handle);
        server.setExecutor(stub.executor);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the stub alone: java ... MapServiceStub [port]. */
    public static void main(String[] args) throws Exception {
        MapServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Map service stub: -Dbgmaps.serviceUrl=http://127.0.0.1:" + stub.port()
                + "/Android/ -Dbgmaps.weatherUrl=http://127.0.0.1:" + stub.port() + "/api/bgmaps/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath().replaceAll("/{2,}", "/").toLowerCase(Locale.ROOT);
            r = route(path, query(uri.getRawQuery()));
        } catch (RuntimeException e) {
            r = Reply.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    /** Query parameters by case-insensitive name, %-escapes decoded as UTF-8 ('+' stays '+'). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null)
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                q.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
            }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String p(Map<String, String> q, String name) {
        return q.getOrDefault(name, "").trim();
    }

    private static int num(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(p(q, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Reply route(String path, Map<String, String> q) {
        if (path.startsWith("/api/bgmaps/")) return weather(path.substring(12));
        if (path.startsWith("/weather/") && path.endsWith(".png"))
            return Reply.png(StubImages.weatherIcon(path.substring(9)));
        if (!path.startsWith("/android/")) return Reply.status(404);
        String method = path.substring(9);
        Session s = data.sessions.get(p(q, "PrivateID"));
        if (method.equals("getinformation.asmx/gettile")) return tile(s, q);
        if (method.equals("pois.asmx/getlogo")) return logo(s, q);
        synchronized (data) {
            String xml = service(method, s, q);
            return xml == null ? Reply.status(404) : Reply.xml(xml);
        }
    }

    /** The XML reply of a service method, or null for an unknown method. */
    private String service(String method, Session s, Map<String, String> q) {
        switch (method) {
            case "initservice.asmx/initdummy": return init(data.newSession("device:" + p(q, "deviceID"), null));
            case "initservice.asmx/initbg": return initAccount(q);
            case "initservice.asmx/register": return register(q);
            case "initservice.asmx/recoverypassword": return recoverPassword(q);
            default: break;
        }
        String refusal = refusal(method);
        if (refusal == null || s == null) return refusal;
        switch (method) {
            case "initservice.asmx/changepassword": return changePassword(s, q);
            case "profiles.asmx/getprofile": return getProfile(s);
            case "profiles.asmx/setprofile": return setProfile(s, q);
            case "getinformation.asmx/getregions": return regions();
            case "getinformation.asmx/getscales": return scales();
            case "pois.asmx/getpoicategorieslist": return categories();
            case "pois.asmx/getpois": return getPois(s, q);
            case "pois.asmx/getnearestpois": return nearestPois(s, q);
            case "pois.asmx/getmypois": return myPois(s);
            case "pois.asmx/sendpoi": return sendPoi(s, q);
            case "pois.asmx/editmypoi": return editPoi(s, q);
            case "pois.asmx/deletemypoi": return deletePoi(s, q);
            case "searchone.asmx/findsuggest": return suggest(p(q, "regionAlias"), p(q, "data"), num(q, "ResultsLimit", 15), false);
            case "searchone.asmx/findcitysuggest": return citySuggest(q);
            case "searchone.asmx/findaddresssuggest": return addressSuggest(q);
            case "searchone.asmx/find": return find(s, q);
            case "search.asmx/findnearest": return findNearest(s, q);
            case "links.asmx/getmylinks": return myLinks(s);
            case "links.asmx/newlinks": return newLink(s, q);
            case "links.asmx/editlinks": return editLink(s, q);
            case "links.asmx/deletelinks": return deleteLink(s, q);
            case "getlink.asmx/get": return getLink(s, q);
            case "autoroute.asmx/getroute": return carRoute(s, q);
            case "citytransportrouting.asmx/getroute": return publicRoute(s, q);
            case "reports.asmx/inaccuracy": return report(s, q, "inaccuracy", p(q, "r"), p(q, "msg") + " | " + p(q, "st") + " | " + p(q, "ls") + " | " + p(q, "em"));
            case "mycity.asmx/addcomplaintpoi": return complaint(s, q);
            default: return null;
        }
    }

    /** The reply each session method gives to a refused call (unknown PrivateID). */
    private static String refusal(String method) {
        switch (method) {
            case "initservice.asmx/changepassword": return scalar("string", "false^Невалидна сесия");
            case "profiles.asmx/getprofile":
            case "getlink.asmx/get": return NO_MAP;
            case "profiles.asmx/setprofile":
            case "pois.asmx/editmypoi":
            case "pois.asmx/deletemypoi":
            case "links.asmx/editlinks":
            case "links.asmx/deletelinks": return FALSE;
            case "getinformation.asmx/getregions":
            case "getinformation.asmx/getscales":
            case "searchone.asmx/findsuggest":
            case "searchone.asmx/findcitysuggest":
            case "searchone.asmx/findaddresssuggest": return NO_STRINGS;
            case "pois.asmx/getpoicategorieslist": return "<PoiCategories" + NS + "/>";
            case "pois.asmx/getpois":
            case "pois.asmx/getnearestpois":
            case "pois.asmx/getmypois": return NO_POIS;
            case "pois.asmx/sendpoi":
            case "reports.asmx/inaccuracy":
            case "mycity.asmx/addcomplaintpoi": return NO_INT;
            case "searchone.asmx/find":
            case "search.asmx/findnearest": return NO_PLACES;
            case "links.asmx/getmylinks": return "<ArrayOfLink" + NS + "/>";
            case "links.asmx/newlinks": return NO_STRING;
            case "autoroute.asmx/getroute": return "<CarRoute" + NS + "><V>false</V></CarRoute>";
            case "citytransportrouting.asmx/getroute": return "<CityRoute" + NS + "><V>false</V></CityRoute>";
            default: return null;
        }
    }

    // ------------------------------------------------------------------ Xoror (spec: Data_BGMaps/Xoror.java)

    /** XOR of the UTF-8 bytes with the key, as upper-case hex. */
    static String code(byte[] key, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < b.length; i++) hex.append(String.format("%02X", (b[i] ^ key[i % key.length]) & 0xFF));
        return hex.toString();
    }

    /** Inverse of code; a trailing odd digit is ignored; null when not hex. */
    static String decode(byte[] key, String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            b[i] = (byte) ((hi << 4 | lo) ^ key[i % key.length]);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static double decodeDouble(byte[] key, String hex) {
        try {
            return Double.parseDouble(decode(key, hex));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** The session key rotated by a record's link key: shift = digit 7, digit 9 below 10 = forward, else backward. */
    static byte[] rotate(byte[] key, String linkKey) {
        if (linkKey == null || linkKey.isEmpty()) return key;
        int shift = Character.digit(linkKey.charAt(7), 16) % 16, mode = Character.digit(linkKey.charAt(9), 16);
        byte[] r = new byte[key.length];
        for (int j = 0; j < key.length; j++) r[j] = key[Math.floorMod(mode < 10 ? j + shift : shift - j, key.length)];
        return r;
    }

    /** The key of the calls that carry a "sender": the values of its hex digits 11..42; null if unusable. */
    static byte[] senderKey(String sender) {
        if (sender.length() < 44) return null;
        byte[] k = new byte[32];
        for (int i = 0; i < 32; i++) {
            k[i] = (byte) Character.digit(sender.charAt(11 + i), 16);
            if (k[i] < 0) return null;
        }
        return k;
    }

    private static String deg(double d) {
        return String.format(Locale.ENGLISH, "%.6f", d);
    }

    /** X and Y of a record, coded with the session key rotated by the record's link key. */
    private static void xy(StringBuilder sb, Session s, String linkKey, double x, double y) {
        byte[] k = rotate(s.key, linkKey);
        el(sb, "X", code(k, deg(x)));
        el(sb, "Y", code(k, deg(y)));
    }

    /** A point sent by the app as K-hex parameters; null if either is missing or bad. */
    private static double[] point(Session s, Map<String, String> q, String xName, String yName) {
        double x = decodeDouble(s.key, p(q, xName)), y = decodeDouble(s.key, p(q, yName));
        return Double.isNaN(x) || Double.isNaN(y) ? null : new double[] {x, y};
    }

    // ------------------------------------------------------------------ XML

    private static String esc(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void el(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String scalar(String type, Object value) {
        return "<" + type + NS + ">" + esc(value) + "</" + type + ">";
    }

    private static String strings(Iterable<String> items) {
        StringBuilder sb = new StringBuilder("<ArrayOfString" + NS + ">");
        for (String i : items) el(sb, "string", i);
        return sb.append("</ArrayOfString>").toString();
    }

    // ------------------------------------------------------------------ sessions and accounts

    private String init(Session s) {
        StringBuilder sb = new StringBuilder("<InitInfo" + NS + ">");
        el(sb, "AppVersionID", appVersionId);
        el(sb, "AppVersion", appVersion);
        el(sb, "PublishDate", "2024-01-15");
        el(sb, "LastUpdateGrids", StubData.MAP_VERSION);
        el(sb, "LastUpdateMaps", StubData.MAP_VERSION);
        el(sb, "LastUpdateRegions", StubData.MAP_VERSION);
        if (s != null) {
            el(sb, "PrivateID", s.pid);
            el(sb, "Key", s.keyText);
        }
        for (String flag : new String[] {"GA", "ad1", "ad2", "ad3", "ad4", "ad5"}) el(sb, flag, false);
        return sb.append("</InitInfo>").toString();
    }

    private Account account(String email) {
        return data.accounts.get(email.toLowerCase(Locale.ROOT));
    }

    /** A password coded with the sender's key; null if it cannot be read. */
    private static String senderCoded(Map<String, String> q, String name) {
        byte[] k = senderKey(p(q, "sender"));
        return k == null ? null : decode(k, p(q, name));
    }

    private String initAccount(Map<String, String> q) {
        Account a = account(p(q, "email"));
        String password = senderCoded(q, "password");
        if (a == null || !a.password.equals(password)) return init(null);
        return init(data.newSession("account:" + a.email.toLowerCase(Locale.ROOT), a));
    }

    private String register(Map<String, String> q) {
        String email = p(q, "email"), password = senderCoded(q, "password"), phone = senderCoded(q, "phoneNumber");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return scalar("string", "false^Невалиден e-mail");
        if (password == null || password.isEmpty()) return scalar("string", "false^Невалидна парола");
        if (account(email) != null) return scalar("string", "false^Вече има регистрация с този e-mail");
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.first = p(q, "firstName");
        a.last = p(q, "lastName");
        a.phone = phone == null ? "" : phone;
        data.accounts.put(email.toLowerCase(Locale.ROOT), a);
        return scalar("string", "true^Регистрацията е успешна");
    }

    private String recoverPassword(Map<String, String> q) {
        Account a = account(p(q, "email"));
        String password = senderCoded(q, "newpassword");
        if (a == null) return scalar("string", "false^Няма регистрация с този e-mail");
        if (password == null || password.isEmpty()) return scalar("string", "false^Невалидна парола");
        a.password = password;
        return scalar("string", "true^Паролата е сменена");
    }

    private String changePassword(Session s, Map<String, String> q) {
        Account a = account(p(q, "email"));
        String old = decode(s.key, p(q, "oldpassword")), password = decode(s.key, p(q, "newpassword"));
        if (a == null || a != s.account) return scalar("string", "false^Не сте влезли с този e-mail");
        if (!a.password.equals(old)) return scalar("string", "false^Грешна парола");
        if (password == null || password.isEmpty()) return scalar("string", "false^Невалидна парола");
        a.password = password;
        return scalar("string", "true^Паролата е сменена");
    }

    private String getProfile(Session s) {
        if (s.account == null) return NO_MAP;
        StringBuilder sb = new StringBuilder("<anyType" + NS + ">");
        el(sb, "FirstName", s.account.first);
        el(sb, "LastName", s.account.last);
        el(sb, "Phone", s.account.phone);
        return sb.append("</anyType>").toString();
    }

    private String setProfile(Session s, Map<String, String> q) {
        if (s.account == null) return FALSE;
        s.account.first = p(q, "name");
        s.account.last = p(q, "familia");
        s.account.phone = p(q, "phone");
        return TRUE;
    }

    // ------------------------------------------------------------------ regions, scales, tiles

    private String regions() {
        List<String> lines = new ArrayList<>();
        for (Region r : data.regions) {
            StringBuilder line = new StringBuilder(String.join(",", r.alias(), r.name(), Integer.toString(r.type()),
                    deg(r.left()), deg(r.bottom()), deg(r.right()), deg(r.top()), r.complaints() ? "1" : "0", "0"));
            for (String scale : r.scales()) line.append(',').append(scale).append(',').append(StubData.MAP_VERSION);
            lines.add(line.toString());
        }
        return strings(lines);
    }

    private String scales() {
        List<String> lines = new ArrayList<>();
        for (Scale s : data.scales)
            lines.add(String.join(",", s.alias(), s.name(), deg(StubData.LEFT), deg(StubData.BOTTOM), deg(StubData.RIGHT),
                    deg(StubData.TOP), Integer.toString(s.tilesX()), Integer.toString(s.tilesY()), "0",
                    Integer.toString(StubData.TILE), Integer.toString(StubData.TILE)));
        return strings(lines);
    }

    private Reply tile(Session s, Map<String, String> q) {
        if (s == null) return Reply.status(403);
        Scale scale = data.scale(p(q, "ScaleAlias"));
        int x = num(q, "x", 0), y = num(q, "y", 0);
        if (scale == null || x < 1 || y < 1 || x > scale.tilesX() || y > scale.tilesY()) return Reply.status(404);
        double cx = StubData.LEFT + (x - 0.5) * (StubData.RIGHT - StubData.LEFT) / scale.tilesX();
        double cy = StubData.BOTTOM + (y - 0.5) * (StubData.TOP - StubData.BOTTOM) / scale.tilesY();
        return Reply.png(StubImages.tile(scale, x, y, data.regionAt(cx, cy).type() != 0));
    }

    // ------------------------------------------------------------------ POIs

    private String categories() {
        StringBuilder sb = new StringBuilder("<PoiCategories" + NS + ">");
        for (Category c : data.categories) {
            sb.append("<POICategory>");
            el(sb, "CategoryId", c.id());
            el(sb, "Name", c.name());
            el(sb, "Edit", c.edit());
            el(sb, "SmallList", c.city() ? 1 : 0);
            el(sb, "BGlist", c.bg() ? 1 : 0);
            el(sb, "vip", c.vip() ? 1 : 0);
            sb.append("</POICategory>");
        }
        for (Map.Entry<String, int[]> g : data.groups) {
            StringBuilder text = new StringBuilder(g.getKey());
            for (int id : g.getValue()) text.append('^').append(id);
            el(sb, "string", text);
        }
        return sb.append("</PoiCategories>").toString();
    }

    private Reply logo(Session s, Map<String, String> q) {
        Category c = data.category(num(q, "CategoryId", -1));
        if (!logos || s == null || c == null || !c.vip()) return Reply.status(404);
        return Reply.png(StubImages.logo(c.id(), num(q, "flag", 0) == 1));
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<>();
        for (String id : list.split(","))
            if (id.trim().matches("-?\\d+")) ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    private static String pois(Session s, List<Poi> list) {
        StringBuilder sb = new StringBuilder("<ArrayOfPOI" + NS + ">");
        for (Poi p : list) {
            sb.append("<POI>");
            el(sb, "Id", p.id);
            el(sb, "CategoryId", p.category);
            el(sb, "LinkKey", p.linkKey);
            el(sb, "Name", p.name);
            el(sb, "Description", p.description);
            el(sb, "Link", p.link);
            el(sb, "Region", p.region);
            xy(sb, s, p.linkKey, p.x, p.y);
            el(sb, "Status", 2);
            el(sb, "ShapeType", p.shape);
            el(sb, "Geometry", p.geometry);
            el(sb, "minX", deg(p.minX));
            el(sb, "minY", deg(p.minY));
            el(sb, "maxX", deg(p.maxX));
            el(sb, "maxY", deg(p.maxY));
            sb.append("</POI>");
        }
        return sb.append("</ArrayOfPOI>").toString();
    }

    /** POIs of the categories whose bounding box meets the asked box (south-west, north-east corners). */
    private String getPois(Session s, Map<String, String> q) {
        double[] min = point(s, q, "minX", "minY"), max = point(s, q, "maxX", "maxY");
        if (min == null || max == null) return NO_POIS;
        Set<Integer> cats = ids(p(q, "categories"));
        List<Poi> out = new ArrayList<>();
        for (Poi p : data.pois)
            if (cats.contains(p.category) && p.maxX >= min[0] && p.minX <= max[0] && p.maxY >= min[1] && p.minY <= max[1]) out.add(p);
        return pois(s, out);
    }

    private String nearestPois(Session s, Map<String, String> q) {
        double[] c = point(s, q, "x", "y");
        if (c == null) return NO_POIS;
        Set<Integer> cats = ids(p(q, "categoryId"));
        List<Poi> out = new ArrayList<>();
        for (Poi p : data.pois) if (cats.contains(p.category)) out.add(p);
        out.sort(Comparator.comparingDouble(p -> StubData.metres(c[0], c[1], p.x, p.y)));
        return pois(s, out.subList(0, Math.min(Math.max(num(q, "maxcount", 10), 0), out.size())));
    }

    private String myPois(Session s) {
        List<Poi> out = new ArrayList<>();
        for (Poi p : data.pois) if (s.owner.equals(p.owner)) out.add(p);
        return pois(s, out);
    }

    private Poi ownPoi(Session s, Map<String, String> q) {
        int id = num(q, "poiID", -1);
        for (Poi p : data.pois) if (p.id == id && s.owner.equals(p.owner)) return p;
        return null;
    }

    /** Fills a user's POI from the request; false if the category is not editable, the name empty or the point bad. */
    private boolean fill(Session s, Poi p, Map<String, String> q) {
        int category = num(q, "CategoryID", -1);
        double[] at = point(s, q, "x", "y");
        boolean editable = false;
        for (Category c : data.categories) editable |= c.edit() > 0 && c.edit() == category;
        if (!editable || at == null || p(q, "header").isEmpty()) return false;
        p.category = category;
        p.name = p(q, "header");
        p.description = p(q, "description");
        p.link = p(q, "link");
        p.x = p.minX = p.maxX = at[0];
        p.y = p.minY = p.maxY = at[1];
        p.region = data.regionAt(at[0], at[1]).alias();
        return true;
    }

    private String sendPoi(Session s, Map<String, String> q) {
        Poi p = new Poi();
        if (!fill(s, p, q)) return NO_INT;
        p.id = data.newId();
        p.owner = s.owner;
        p.linkKey = StubData.keyOf("poi" + p.id);
        data.pois.add(p);
        return scalar("int", p.id);
    }

    private String editPoi(Session s, Map<String, String> q) {
        Poi p = ownPoi(s, q);
        return p != null && fill(s, p, q) ? TRUE : FALSE;
    }

    private String deletePoi(Session s, Map<String, String> q) {
        Poi p = ownPoi(s, q);
        return p != null && data.pois.remove(p) ? TRUE : FALSE;
    }

    // ------------------------------------------------------------------ search

    private String suggest(String regionAlias, String text, int limit, boolean addressesOnly) {
        Set<String> names = new LinkedHashSet<>();
        for (Place p : data.find(regionAlias, text, Integer.MAX_VALUE))
            if (names.size() < limit && (!addressesOnly || p.stype().equals("adr"))) names.add(p.name());
        return strings(names);
    }

    private String citySuggest(Map<String, String> q) {
        List<String> names = new ArrayList<>();
        for (Region r : data.regions)
            if (r.type() != 0 && names.size() < num(q, "ResultsLimit", 15)
                    && (StubData.matches(r.name(), p(q, "city")) || StubData.matches(r.alias(), p(q, "city"))))
                names.add(r.name());
        return strings(names);
    }

    /** Address suggestions within the city named (or aliased) by the city text; the whole country if none. */
    private String addressSuggest(Map<String, String> q) {
        Region city = data.regions.get(0);
        for (Region r : data.regions)
            if (r.name().equalsIgnoreCase(p(q, "city")) || r.alias().equalsIgnoreCase(p(q, "city"))) city = r;
        return suggest(city.alias(), p(q, "data"), num(q, "ResultsLimit", 15), true);
    }

    private void regionOf(StringBuilder sb, String alias) {
        Region r = data.region(alias);
        sb.append("<Region>");
        el(sb, "Name", r.name());
        el(sb, "Type", r.type());
        el(sb, "Alias", r.alias());
        sb.append("</Region>");
    }

    private String find(Session s, Map<String, String> q) {
        StringBuilder sb = new StringBuilder("<ArrayOfSearchLocation" + NS + ">");
        for (Place p : data.find(p(q, "nameRegion"), p(q, "data"), num(q, "ResultsLimit", 15))) {
            sb.append("<SearchLocation>");
            if (p.id() >= 0) el(sb, "Id", p.id());
            el(sb, "Name", p.name());
            el(sb, "Description", p.description());
            el(sb, "SType", p.stype());
            el(sb, "Type", p.type());
            el(sb, "Link", p.link());
            el(sb, "LinkKey", p.linkKey());
            xy(sb, s, p.linkKey(), p.x(), p.y());
            regionOf(sb, p.region());
            sb.append("</SearchLocation>");
        }
        return sb.append("</ArrayOfSearchLocation>").toString();
    }

    /** The address nearest the point, within 300 px of the asked scale (2 km if unknown). */
    private String findNearest(Session s, Map<String, String> q) {
        double[] at = point(s, q, "x", "y");
        Scale scale = data.scale(p(q, "scale"));
        if (at == null) return NO_PLACES;
        Address a = data.nearestAddress(at[0], at[1], scale == null ? 2000 : Math.max(200, 300 * scale.mpp()));
        if (a == null) return NO_PLACES;
        StringBuilder sb = new StringBuilder("<SearchLocation" + NS + ">");
        el(sb, "Name", a.name());
        el(sb, "Description", data.region(a.region()).name());
        el(sb, "Link", "");
        el(sb, "LinkKey", a.linkKey());
        xy(sb, s, a.linkKey(), a.x(), a.y());
        el(sb, "Distance", Math.round(StubData.metres(a.x(), a.y(), at[0], at[1])));
        el(sb, "Direction", StubData.direction(a.x(), a.y(), at[0], at[1]));
        regionOf(sb, a.region());
        return sb.append("</SearchLocation>").toString();
    }

    // ------------------------------------------------------------------ links

    private String myLinks(Session s) {
        StringBuilder sb = new StringBuilder("<ArrayOfLink" + NS + ">");
        for (Link l : data.links.values())
            if (s.owner.equals(l.owner) && !l.anonymous) {
                sb.append("<Link>");
                el(sb, "LinkKey", l.key);
                el(sb, "Header", l.header);
                el(sb, "Description", l.description);
                el(sb, "ScaleAlias", l.scale);
                el(sb, "RegionAlias", l.region);
                xy(sb, s, l.key, l.x, l.y);
                el(sb, "URL", "http://www.tilemaps.example/link/" + l.key);
                sb.append("</Link>");
            }
        return sb.append("</ArrayOfLink>").toString();
    }

    /** Fills a link from the request; false if the point is bad. */
    private static boolean fill(Session s, Link l, Map<String, String> q) {
        double[] at = point(s, q, "x", "y");
        if (at == null) return false;
        l.scale = p(q, "scaleAlias");
        l.region = p(q, "regionAlias");
        l.header = p(q, "header");
        l.description = p(q, "description");
        l.x = at[0];
        l.y = at[1];
        return true;
    }

    private String newLink(Session s, Map<String, String> q) {
        Link l = new Link();
        if (!fill(s, l, q)) return NO_STRING;
        l.key = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        l.owner = s.owner;
        l.anonymous = Boolean.parseBoolean(p(q, "anonymous"));
        data.links.put(l.key, l);
        return scalar("string", l.key);
    }

    private Link ownLink(Session s, Map<String, String> q) {
        Link l = data.links.get(p(q, "link_key"));
        return l != null && s.owner.equals(l.owner) ? l : null;
    }

    private String editLink(Session s, Map<String, String> q) {
        Link l = ownLink(s, q);
        return l != null && fill(s, l, q) ? TRUE : FALSE;
    }

    private String deleteLink(Session s, Map<String, String> q) {
        Link l = ownLink(s, q);
        return l != null && data.links.remove(l.key) != null ? TRUE : FALSE;
    }

    /** The object behind a share key: a link, a POI or an address, as a flat map. */
    private String getLink(Session s, Map<String, String> q) {
        String key = p(q, "linkKey");
        Link l = data.links.get(key);
        if (l != null) {
            StringBuilder sb = new StringBuilder("<anyType" + NS + " type=\"Link\">");
            el(sb, "LinkKey", l.key);
            el(sb, "Link_key", l.key);
            xy(sb, s, l.key, l.x, l.y);
            el(sb, "ScaleAlias", l.scale);
            el(sb, "Header", l.header);
            el(sb, "Description", l.description);
            el(sb, "RegionAlias", l.region);
            return sb.append("</anyType>").toString();
        }
        for (Poi p : data.pois)
            if (p.linkKey.equalsIgnoreCase(key)) {
                StringBuilder sb = new StringBuilder("<anyType" + NS + " type=\"POI\">");
                el(sb, "LinkKey", p.linkKey);
                xy(sb, s, p.linkKey, p.x, p.y);
                el(sb, "CategoryId", p.category);
                el(sb, "Id", p.id);
                el(sb, "Name", p.name);
                el(sb, "Region", p.region);
                el(sb, "Description", p.description);
                el(sb, "Link", p.link);
                el(sb, "Geometry", p.geometry);
                el(sb, "ShapeType", p.shape);
                el(sb, "minX", deg(p.minX));
                el(sb, "minY", deg(p.minY));
                el(sb, "maxX", deg(p.maxX));
                el(sb, "maxY", deg(p.maxY));
                return sb.append("</anyType>").toString();
            }
        for (Address a : data.addresses)
            if (a.linkKey().equalsIgnoreCase(key)) {
                StringBuilder sb = new StringBuilder("<anyType" + NS + " type=\"Address\">");
                el(sb, "LinkKey", a.linkKey());
                xy(sb, s, a.linkKey(), a.x(), a.y());
                el(sb, "Name", a.name());
                el(sb, "Description", data.region(a.region()).name());
                el(sb, "Alias", a.region());
                return sb.append("</anyType>").toString();
            }
        return NO_MAP;
    }

    // ------------------------------------------------------------------ routes

    /** Car route: east-west along the start's latitude, then north-south to the end, at 40 km/h. */
    private String carRoute(Session s, Map<String, String> q) {
        double[] a = point(s, q, "startX", "startY"), b = point(s, q, "endX", "endY");
        Region bg = data.regions.get(0);
        if (a == null || b == null || !bg.contains(a[0], a[1]) || !bg.contains(b[0], b[1])) return refusal("autoroute.asmx/getroute");
        double speed = 40 / 3.6;
        int m1 = (int) Math.round(StubData.metres(a[0], a[1], b[0], a[1])), m2 = (int) Math.round(StubData.metres(b[0], a[1], b[0], b[1]));
        // turning from an east-west leg into a north-south one: left when both go east/north or west/south
        int turn = m1 == 0 || m2 == 0 ? 1 : (b[0] > a[0]) == (b[1] > a[1]) ? 7 : 3;
        StringBuilder sb = new StringBuilder("<CarRoute" + NS + ">");
        el(sb, "V", true);
        el(sb, "TM", m1 + m2);
        el(sb, "TS", Math.round((m1 + m2) / speed));
        el(sb, "Po", String.join("^", deg(a[0]), deg(a[1]), deg(b[0]), deg(a[1]), deg(b[0]), deg(b[1])));
        // a part's U is the turn at its end: the app shows it on the next part's row
        autoPart(sb, p(q, "startName"), a[0], a[1], m1, Math.round(m1 / speed), turn);
        autoPart(sb, p(q, "endName"), b[0], a[1], m2, Math.round(m2 / speed), 1);
        autoPart(sb, p(q, "endName"), b[0], b[1], 0, 0, 0);
        return sb.append("</CarRoute>").toString();
    }

    private static void autoPart(StringBuilder sb, String name, double x, double y, int metres, long seconds, int turn) {
        sb.append("<AutoRP>");
        el(sb, "N", name);
        el(sb, "X", deg(x));
        el(sb, "Y", deg(y));
        el(sb, "M", metres);
        el(sb, "S", seconds);
        el(sb, "U", turn);
        sb.append("</AutoRP>");
    }

    /**
     * Public transport in Sofia only: walk to a stop at most 300 m along the straight line, ride to
     * a stop as far from the end (a stop every ~500 m; metro over 4 km, tram over 1.5 km, else
     * bus), walk to the end. Under 600 m it is one walk.
     */
    private String publicRoute(Session s, Map<String, String> q) {
        double[] a = point(s, q, "startX", "startY"), b = point(s, q, "endX", "endY");
        Region sofia = data.region("sofia");
        if (a == null || b == null || !sofia.contains(a[0], a[1]) || !sofia.contains(b[0], b[1]))
            return refusal("citytransportrouting.asmx/getroute");
        String from = p(q, "startName").replace("^", " "), to = p(q, "endName").replace("^", " ");
        from = from.isEmpty() ? "Начало" : from;
        to = to.isEmpty() ? "Край" : to;
        double total = StubData.metres(a[0], a[1], b[0], b[1]);
        List<double[]> pts = new ArrayList<>();
        List<String> legs = new ArrayList<>();
        int metres = 0, seconds = 0, walked = 0;
        pts.add(a);
        if (total < 600) {
            pts.add(b);
            int m = (int) Math.round(total), t = (int) Math.round(total / 1.3);
            legs.add(leg(m, t, 0, WALK, stops(List.of(from, to), pts), ""));
            metres = walked = m;
            seconds = t;
        } else {
            double f = Math.min(0.1, 300 / total);
            double ride = total * (1 - 2 * f);
            int n = Math.max(2, (int) Math.round(ride / 500) + 1);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double t = f + (1 - 2 * f) * i / (n - 1);
                pts.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                names.add("Спирка " + (i + 1));
            }
            pts.add(b);
            // The line is picked from the ride length alone (M1, 5 or 94), not from any transport
            // network, and every non-bus ride offers bus 94 as its alternative.
            String[] vehicle = ride > 4000 ? new String[] {"metro", "M1"} : ride > 1500 ? new String[] {"tram", "5"} : new String[] {"bus", "94"};
            int walk = (int) Math.round(total * f), walkT = (int) Math.round(walk / 1.3);
            int rideM = (int) Math.round(ride), rideT = (int) Math.round(ride / (vehicle[0].equals("metro") ? 11 : 7)), wait = 240;
            legs.add(leg(walk, walkT, 0, WALK, stops(List.of(from, names.get(0)), pts.subList(0, 2)), ""));
            legs.add(leg(rideM, rideT, wait, vehicle, stops(names, pts.subList(1, n + 1)), vehicle[0].equals("bus") ? "" : "bus^94"));
            legs.add(leg(walk, walkT, 0, WALK, stops(List.of(names.get(n - 1), to), pts.subList(n, n + 2)), ""));
            metres = 2 * walk + rideM;
            walked = 2 * walk;
            seconds = 2 * walkT + rideT + wait;
        }
        StringBuilder po = new StringBuilder();
        for (double[] pt : pts) po.append(po.length() == 0 ? "" : "^").append(deg(pt[0])).append('^').append(deg(pt[1]));
        int n = pts.size() - 2;
        StringBuilder sb = new StringBuilder("<CityRoute" + NS + ">");
        el(sb, "V", true);
        el(sb, "TM", metres);
        el(sb, "TS", seconds);
        el(sb, "TT", 0);
        el(sb, "TW", walked);
        el(sb, "Po", po);
        el(sb, "Fr", legs.size() == 1 ? "0^2" : "0^2^1^" + n + "^" + n + "^2");
        legs.forEach(sb::append);
        return sb.append("</CityRoute>").toString();
    }

    private static String stops(List<String> names, List<double[]> pts) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) parts.add(String.join("^", names.get(i), deg(pts.get(i)[0]), deg(pts.get(i)[1])));
        return String.join("^", parts);
    }

    private static String leg(int metres, int seconds, int wait, String[] vehicle, String stops, String alternatives) {
        StringBuilder sb = new StringBuilder("<CityRP>");
        el(sb, "M", metres);
        el(sb, "T", seconds);
        el(sb, "W", wait);
        el(sb, "P", stops);
        el(sb, "V", vehicle[0] + "^" + vehicle[1]);
        el(sb, "A", alternatives);
        return sb.append("</CityRP>").toString();
    }

    // ------------------------------------------------------------------ reports and weather

    /** Stores an inaccuracy report or a complaint at the point x/y and answers its new id. */
    private String report(Session s, Map<String, String> q, String kind, String region, String text) {
        double[] at = point(s, q, "x", "y");
        if (at == null) return NO_INT;
        Report r = new Report(data.newId(), s.owner, kind, region + ": " + text, at[0], at[1]);
        data.reports.add(r);
        return scalar("int", r.id());
    }

    /** A complaint, accepted only in a region that takes complaints. */
    private String complaint(Session s, Map<String, String> q) {
        Region r = data.region(p(q, "regionAlias"));
        if (r == null || !r.complaints()) return NO_INT;
        return report(s, q, "complaint", r.alias(), p(q, "header") + " | " + p(q, "message"));
    }

    private Reply weather(String id) {
        Weather w = data.weatherById(id);
        if (w == null) return Reply.status(404);
        StringBuilder sb = new StringBuilder("<weather>");
        el(sb, "url", "http://sinoptik.bg/" + w.city());
        // The icon URL points back at this stub's own port, where the /weather/ route serves the
        // picture, not at the weather provider.
        el(sb, "image", "http://127.0.0.1:" + port() + "/weather/" + w.sky() + ".png");
        el(sb, "temp", w.temp());
        return Reply.xml(sb.append("</weather>").toString());
    }
}
