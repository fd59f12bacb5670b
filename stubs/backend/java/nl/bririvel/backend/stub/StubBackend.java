// Replacement for the meal-sharing backend API and the geocoder (test code; in-memory, seeded from seed.json)
package nl.bririvel.backend.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * In-process HTTP server on 127.0.0.1: /api/&lt;call&gt; for every ApiCall the app uses, /maps/geocode/json and
 * /maps/staticmap for the maps base, /images/... for uploaded meal images. State lives in the public lists.
 */
public class StubBackend {
    public static final int PAGE = 10;
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static class Rec { public int id; }
    public static class User extends Rec { public String email, password, profileName, description, address, addressNumber, postalCode, city, telephone, avatar; public double lat, lng; public int followersCount; }
    public static class Item extends Rec { public String title; }
    public static class Meal extends Rec { public int cookId, typeId, categoryId, request; public String title, description, requestText, place, image, currency; public double price, lat, lng; }
    /** Seed offsets (minutes from the start time, rounded down to the quarter hour) become the date-time strings. */
    public static class PickupTime extends Rec { public int mealId, portionsTotal, portionsAvailable; public String pickuptimeStart, pickuptimeEnd, requestUntil; public Integer startOffsetMinutes, durationMinutes; }
    /** A pickup request: pickupId 0 is a request without pickup time; status 0 new, 1 refused, 2 accepted. */
    public static class Deal extends Rec { public int mealId, pickupId, foodieId, portions, status; public String description, type, date, remark; }
    /** userId is the thanked cook, fromId the sender. */
    public static class Thanks extends Rec { public int fromId, userId, mealId; public String comment, date; public Integer dateOffsetDays; }
    public static class Place { public String name; public double lat, lng; }
    public static class Device { public int userId; public String registrationId; }

    public List<User> users;
    public List<Item> types, categories;
    public List<Meal> meals;
    public List<PickupTime> pickupTimes;
    public List<Deal> deals;
    public List<Thanks> thanks;
    public List<Place> places;
    public List<Device> devices = new ArrayList<>();
    /** access token -> user id */
    public Map<String, Integer> tokens = new HashMap<>();
    /** image path ("/images/...") -> bytes */
    public Map<String, byte[]> images = new HashMap<>();
    transient HttpServer server;

    static class Fail extends RuntimeException {
        final int code;
        final String error;

        Fail(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }

    public static StubBackend start() {
        try (Reader r = new InputStreamReader(StubBackend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            StubBackend b = GSON.fromJson(r, StubBackend.class);
            long now = System.currentTimeMillis() / 900000 * 900000;
            for (PickupTime t : b.pickupTimes) {
                long s = now + t.startOffsetMinutes * 60000L;
                t.pickuptimeStart = format("yyyy-MM-dd HH:mm:ss", s);
                t.pickuptimeEnd = format("yyyy-MM-dd HH:mm:ss", s + t.durationMinutes * 60000L);
                t.requestUntil = format("yyyy-MM-dd HH:mm:ss", s - 30 * 60000L);
                t.startOffsetMinutes = t.durationMinutes = null;
            }
            for (Thanks t : b.thanks) {
                t.date = format("yyyy-MM-dd", now + t.dateOffsetDays * 86400000L);
                t.dateOffsetDays = null;
            }
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            b.server.createContext("/", b::handle);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String apiUrl() {
        return base() + "api/";
    }

    public String mapsUrl() {
        return base() + "maps/";
    }

    public void stop() {
        server.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (images.containsKey(path)) {
                    out = images.get(path);
                    String guess = URLConnection.guessContentTypeFromName(path);
                    type = guess != null ? guess : "application/octet-stream";
                } else if (path.equals("/maps/staticmap")) {
                    out = staticMap();
                    type = "image/png";
                } else {
                    Object o = path.equals("/maps/geocode/json") ? geocode(p.get("address")) : api(path.replaceFirst("^/api/", ""), p);
                    out = json(o);
                }
            }
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(400, "invalid_request", String.valueOf(e));
            code = f.code;
            out = json(map("error", f.error, "error_description", f.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Plain ASCII JSON, every other character as a JSON unicode escape: Volley 1.0.0 misses the charset in the header
     * name that HttpServer sends ("Content-type") and would read UTF-8 as ISO-8859-1.
     */
    static byte[] json(Object o) {
        StringBuilder b = new StringBuilder();
        for (char c : GSON.toJson(o).toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Query string and body (form-urlencoded or multipart) in one map; a file part X also gives "file:X" (ISO-8859-1 bytes). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String s = new String(body, StandardCharsets.ISO_8859_1);
        if (ct.startsWith("multipart/form-data")) {
            String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : s.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.contains("name=\"")) continue;
                String head = part.substring(0, h), value = part.substring(h + 4, part.length() - 2);
                String name = head.replaceAll("(?s).*[^e]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    p.put("file:" + name, value);
                    value = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                }
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            decode(s, p);
        }
        return p;
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static void decode(String q, Map<String, String> p) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    Object api(String call, Map<String, String> p) {
        switch (call) {
            case "grant_access_token": {
                if (!"password".equals(p.get("grant_type")))
                    throw new Fail(400, "unsupported_grant_type", "Alleen grant_type password");
                for (User u : users) {
                    if (u.email.equalsIgnoreCase(String.valueOf(p.get("username"))) && u.password.equals(p.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, u.id);
                        return map("access_token", token, "expires_in", 14 * 86400, "user_id", u.id, "username", u.profileName);
                    }
                }
                throw new Fail(400, "invalid_grant", "Onjuist e-mailadres of wachtwoord");
            }
            case "meals_by_location":
                return mealsNear(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")), p);
            case "meals_by_home_location": {
                User u = me(p);
                return mealsNear(u.lat, u.lng, p);
            }
            case "meals_by_cook": {
                User u = me(p);
                String f = String.valueOf(p.get("filter"));
                return page(filter(meals, m -> m.cookId == u.id && ("request".equals(f) ? m.request == 1 : !"all".equals(f) || next(m) != null)),
                        p, m -> mealJson(m, null));
            }
            case "meal": {
                Meal m = find(meals, num(p, "id", 0));
                JsonObject o = mealJson(m, null);
                o.add("thanks", GSON.toJsonTree(filter(thanks, t -> t.mealId == m.id).stream().map(this::favorJson).collect(Collectors.toList())));
                return o;
            }
            case "meal_type":
                return map("items", types);
            case "meal_category":
                return map("items", categories);
            case "pick_up_meal": {
                User u = me(p);
                PickupTime t = find(pickupTimes, num(p, "id", 0));
                int n = num(p, "portions", 0);
                if (n < 1 || n > t.portionsAvailable)
                    throw new Fail(400, "not_enough_portions", "Er zijn nog " + t.portionsAvailable + " porties beschikbaar");
                t.portionsAvailable -= n;
                addDeal(t.mealId, t.id, u.id, n, p.get("comment"), "pickup");
                return ok(true);
            }
            case "request_meal": {
                User u = me(p);
                Meal m = find(meals, num(p, "id", 0));
                int n = num(p, "portions", 0);
                if (m.request != 1 || n < 1)
                    throw new Fail(400, "invalid_request", "Deze maaltijd kan zo niet op verzoek besteld worden");
                addDeal(m.id, 0, u.id, n, p.get("comment"), "request").date = p.get("date");
                return ok(true);
            }
            case "create_meal":
            case "update_meal": {
                User u = me(p);
                Meal m;
                if (call.equals("create_meal")) {
                    m = new Meal();
                    m.id = nextId(meals);
                    m.cookId = u.id;
                    m.lat = u.lat;
                    m.lng = u.lng;
                    m.place = u.city;
                } else {
                    m = own(find(meals, num(p, "id", 0)), u);
                }
                m.title = p.getOrDefault("title", m.title);
                m.description = p.getOrDefault("description", m.description);
                m.typeId = num(p, "type", m.typeId);
                m.categoryId = num(p, "category", m.categoryId);
                m.price = p.containsKey("price") ? foodiePrice(Double.parseDouble(p.get("price"))) : m.price;
                m.currency = p.getOrDefault("currency", m.currency);
                m.request = num(p, "on_request", m.request);
                m.requestText = p.get("request_text");
                if (m.title == null || m.title.isEmpty())
                    throw new Fail(400, "invalid_request", "Titel ontbreekt");
                String file = p.get("file:image");
                if (file != null) {
                    String path = "/images/meal" + m.id + "-" + images.size() + "-" + p.get("image");
                    images.put(path, file.getBytes(StandardCharsets.ISO_8859_1));
                    m.image = base() + path.substring(1);
                }
                if (call.equals("create_meal")) meals.add(m);
                return map("success", true, "id", m.id);
            }
            case "create_active_meal": {
                Meal m = own(find(meals, num(p, "meal_id", 0)), me(p));
                addPickupTime(m.id, p, num(p, "portions_total", 0));
                return ok(true);
            }
            case "meal_deals_foodie": {
                User u = me(p);
                // The caller is the foodie: no foodie object, so the app's Contact reaches the cook.
                return dealPage(p, d -> d.foodieId == u.id, false);
            }
            case "meal_deals_cook": {
                User u = me(p);
                return dealPage(p, d -> d.pickupId != 0 && find(meals, d.mealId).cookId == u.id, true);
            }
            case "meal_requests_cook": {
                User u = me(p);
                return dealPage(p, d -> d.pickupId == 0 && find(meals, d.mealId).cookId == u.id, true);
            }
            case "meal_request_accept": {
                Deal d = find(deals, num(p, "id", 0));
                own(find(meals, d.mealId), me(p));
                if (d.pickupId != 0 || d.status != 0)
                    throw new Fail(400, "already_handled", "Dit verzoek is al afgehandeld");
                PickupTime t = addPickupTime(d.mealId, p, d.portions + num(p, "additional_portions", 0));
                t.portionsAvailable -= d.portions;
                d.pickupId = t.id;
                d.status = 2;
                d.remark = p.get("comment");
                return ok(true);
            }
            case "handle_meal_deal": {
                Deal d = find(deals, num(p, "id", 0));
                own(find(meals, d.mealId), me(p));
                if (d.status != 0)
                    throw new Fail(400, "already_handled", "Dit verzoek is al afgehandeld");
                d.status = num(p, "accept", 0) == 1 ? 2 : 1;
                d.remark = p.get("comment");
                if (d.status == 1 && d.pickupId != 0) find(pickupTimes, d.pickupId).portionsAvailable += d.portions;
                return ok(true);
            }
            case "can_create_meal": {
                User u = me(p);
                return map("can_create_meal", u.address != null && !u.address.isEmpty() && (u.lat != 0 || u.lng != 0));
            }
            case "cook": {
                User u = find(users, num(p, "id", 0));
                JsonObject o = userJson(u);
                List<Meal> own = filter(meals, m -> m.cookId == u.id);
                Map<String, Object> mp = page(own, p, m -> mealJson(m, null));
                o.add("meals", GSON.toJsonTree(mp.get("items")));
                o.addProperty("meals_page_count", (Integer) mp.get("page_count"));
                o.add("thanks", GSON.toJsonTree(page(cookThanks(u.id), new HashMap<>(), this::favorJson).get("items")));
                return o;
            }
            case "thanks":
                return page(cookThanks(num(p, "id", 0)), p, this::favorJson);
            case "register_device": {
                User u = me(p);
                String r = p.get("registration_id");
                if (r == null || r.isEmpty()) throw new Fail(400, "invalid_request", "registration_id ontbreekt");
                devices.removeIf(d -> d.registrationId.equals(r));
                Device d = new Device();
                d.userId = u.id;
                d.registrationId = r;
                devices.add(d);
                return ok(true);
            }
            case "unregister_device": {
                User u = me(p);
                return ok(devices.removeIf(d -> d.userId == u.id && d.registrationId.equals(p.get("registration_id"))));
            }
        }
        throw new Fail(404, "not_found", "Onbekende aanroep: " + call);
    }

    User me(Map<String, String> p) {
        Integer id = tokens.get(p.get("access_token"));
        if (id == null) throw new Fail(401, "invalid_token", "Geen geldige access token");
        return find(users, id);
    }

    static Meal own(Meal m, User u) {
        if (m.cookId != u.id) throw new Fail(403, "forbidden", "Dit is niet jouw maaltijd");
        return m;
    }

    /** Meals within "distance" km (default 25) of the point, nearest first; filter all / request / active. */
    Map<String, Object> mealsNear(double lat, double lng, Map<String, String> p) {
        double max = p.containsKey("distance") ? Double.parseDouble(p.get("distance")) : 25;
        String f = String.valueOf(p.get("filter"));
        List<Meal> l = filter(meals, m -> km(lat, lng, m.lat, m.lng) <= max
                && ("request".equals(f) ? m.request == 1 : "active".equals(f) ? next(m) != null : m.request == 1 || next(m) != null));
        l.sort(Comparator.comparingDouble(m -> km(lat, lng, m.lat, m.lng)));
        return page(l, p, m -> mealJson(m, new double[]{lat, lng}));
    }

    /** The current pickup time: not yet ended, portions left first, then the earliest start. */
    PickupTime next(Meal m) {
        String now = format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
        return pickupTimes.stream().filter(t -> t.mealId == m.id && t.pickuptimeEnd.compareTo(now) > 0)
                .min(Comparator.comparing((PickupTime t) -> t.portionsAvailable > 0 ? 0 : 1).thenComparing(t -> t.pickuptimeStart))
                .orElse(null);
    }

    JsonObject mealJson(Meal m, double[] from) {
        JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
        o.addProperty("type", find(types, m.typeId).title);
        o.addProperty("category", find(categories, m.categoryId).title);
        o.addProperty("thumbnail", m.image);
        if (from != null) o.addProperty("distance", Math.round(km(from[0], from[1], m.lat, m.lng) * 100) / 100.0);
        o.add("user", userJson(find(users, m.cookId)));
        o.add("pickuptime", GSON.toJsonTree(next(m)));
        return o;
    }

    JsonObject userJson(User u) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.addProperty("thumbnail", u.avatar);
        o.addProperty("meals_count", filter(meals, m -> m.cookId == u.id).size());
        o.addProperty("thanks_count", cookThanks(u.id).size());
        return o;
    }

    List<Thanks> cookThanks(int cookId) {
        List<Thanks> l = filter(thanks, t -> t.userId == cookId);
        l.sort(Comparator.comparing((Thanks t) -> t.date).reversed());
        return l;
    }

    JsonObject favorJson(Thanks t) {
        JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
        User from = find(users, t.fromId);
        o.addProperty("name", from.profileName);
        o.addProperty("avatar", from.avatar);
        o.addProperty("meal_name", find(meals, t.mealId).title);
        return o;
    }

    Map<String, Object> dealPage(Map<String, String> p, Predicate<Deal> which, boolean withFoodie) {
        List<Deal> l = filter(deals, which);
        l.sort(Comparator.comparingInt((Deal d) -> d.id).reversed());
        return page(l, p, d -> {
            JsonObject o = GSON.toJsonTree(d).getAsJsonObject();
            Meal m = find(meals, d.mealId);
            o.add("meal", mealJson(m, null));
            o.add("cook", userJson(find(users, m.cookId)));
            if (withFoodie) o.add("foodie", userJson(find(users, d.foodieId)));
            o.add("pickuptime", d.pickupId == 0 ? null : GSON.toJsonTree(find(pickupTimes, d.pickupId)));
            return o;
        });
    }

    Deal addDeal(int mealId, int pickupId, int foodieId, int portions, String description, String type) {
        Deal d = new Deal();
        d.id = nextId(deals);
        d.mealId = mealId;
        d.pickupId = pickupId;
        d.foodieId = foodieId;
        d.portions = portions;
        d.description = description;
        d.type = type;
        deals.add(d);
        return d;
    }

    /** From the app's date ("yyyy-MM-dd"), pickuptime_start/_end and request_until ("HH:mm"), submit_until (date). */
    PickupTime addPickupTime(int mealId, Map<String, String> p, int portions) {
        PickupTime t = new PickupTime();
        t.id = nextId(pickupTimes);
        t.mealId = mealId;
        t.pickuptimeStart = p.get("date") + " " + p.get("pickuptime_start") + ":00";
        t.pickuptimeEnd = p.get("date") + " " + p.get("pickuptime_end") + ":00";
        t.requestUntil = p.get("submit_until") + " " + p.get("request_until") + ":00";
        t.portionsTotal = t.portionsAvailable = portions;
        if (portions < 1 || !t.pickuptimeStart.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00") || t.pickuptimeEnd.compareTo(t.pickuptimeStart) <= 0)
            throw new Fail(400, "invalid_request", "Ongeldige afhaaltijd of porties");
        pickupTimes.add(t);
        return t;
    }

    Object geocode(String address) {
        List<Object> results = new ArrayList<>();
        for (Place pl : places) {
            // Only an address equal to a seeded place name, ignoring case and outer spaces, yields
            // a result, and that result holds nothing but geometry.location. A real geocoding
            // service also resolves partial or differently written addresses and returns more
            // fields per result; here any other address gives ZERO_RESULTS.
            if (pl.name.equalsIgnoreCase(String.valueOf(address).trim()))
                results.add(map("geometry", map("location", map("lat", pl.lat, "lng", pl.lng))));
        }
        return map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** Plain stand-in for the map renderer: one solid colour. */
    static byte[] staticMap() {
        // Every query parameter is ignored. A real static-map service draws the requested centre,
        // zoom, size and markers, whereas this always returns the same 80 by 40 PNG filled with
        // one colour.
        BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0xCFE3C9);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    static <T> Map<String, Object> page(List<T> all, Map<String, String> p, Function<T, Object> json) {
        int from = Math.min(all.size(), num(p, "page", 0) * PAGE);
        return map("items", all.subList(from, Math.min(all.size(), from + PAGE)).stream().map(json).collect(Collectors.toList()),
                "page_count", (all.size() + PAGE - 1) / PAGE);
    }

    static <T> List<T> filter(List<T> l, Predicate<T> p) {
        return l.stream().filter(p).collect(Collectors.toList());
    }

    static <T extends Rec> T find(List<T> l, int id) {
        for (T t : l) if (t.id == id) return t;
        throw new Fail(404, "not_found", "Niet gevonden: " + id);
    }

    static int nextId(List<? extends Rec> l) {
        return l.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
    }

    static int num(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Map<String, Object> ok(boolean success) {
        return map("success", success);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** The cook's price plus the fee that the app's form shows with its default settings: 10 %, 0.10..0.25, to 5 cents. */
    static double foodiePrice(double price) {
        return Math.round((price + Math.round(Math.min(0.25, Math.max(0.10, price / 10)) * 20) / 20.0) * 100) / 100.0;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
