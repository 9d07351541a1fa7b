/*
 * Backend stand-in: a small in-memory replacement of the app's own REST backend (the real server
 * can't be had), on the JDK's HTTP server. It keeps users, OTP codes (written to its log instead of
 * an SMS), contacts, friend requests, locations, per-friend settings, profile pictures, share links,
 * a URL shortener and the CCTV list of cctv.json. Paths are those of
 * com.telvalio.app.rest.service.ApiService. Start: java backend.BackendServer [port].
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    private static final Gson GSON = new Gson();
    private static final String[] SETTINGS = {"RealTime", "OnlyCity", "Hidden"};
    // Two-digit country codes; 1 and 7 are one digit, every other code has three.
    private static final Set<String> CC2 = new HashSet<>(Arrays.asList(("20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 "
            + "47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98").split(" ")));

    private final HttpServer server;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, String> shortLinks = new HashMap<>();
    private final Random random = new Random();
    private final List<Map<String, Object>> cctv;

    static class User {
        int id, battery, charging, pictureVersion;
        String mobile, name = "", otp, address = "", lastSeen = "", pictureType, shareToken;
        double lat, lng;
        boolean verified;
        byte[] picture;
        final Map<String, Object> notify = new LinkedHashMap<>();
        List<String[]> contacts = new ArrayList<>();
        final Set<String> invited = new HashSet<>();
        final Set<Integer> friends = new TreeSet<>(), sent = new TreeSet<>();
        // Per friend: what that friend gets to see of this user.
        final Map<Integer, Setting> settings = new HashMap<>();
    }

    static class Setting {
        String name;
        long until; // end of a Hidden setting, 0 for none
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException {
        cctv = loadCctv();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Everything the stand-in logged, e.g. "OTP for 919876543210: 4821". */
    public static List<String> log() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    private static void log(String line) {
        System.out.println(line);
        LOG.add(line);
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8085"));
        log("Backend stand-in listening on http://localhost:" + start(port).getPort() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> p = new HashMap<>();
        JsonObject json = null;
        int status = 200;
        Object out;
        try {
            form(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("multipart/")) multipart(body, type, p);
            else if (body.trim().startsWith("{")) json = GSON.fromJson(body, JsonObject.class);
            else form(body, p);
            out = route(ex, ex.getRequestMethod() + " " + path, p, json, base);
            if (out == null) return;
        } catch (Fail f) {
            status = f.status;
            out = obj("code", status, "error_message", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = obj("code", 400, "error_message", "Bad request: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
    }

    private Object route(HttpExchange ex, String route, Map<String, String> p, JsonObject json, String base)
            throws IOException {
        switch (route) {
            case "POST register": return register(p);
            case "POST verify": {
                User u = user(p.get("user_id"));
                if (u.otp == null || Integer.parseInt(p.get("otp")) != Integer.parseInt(u.otp))
                    throw new Fail(400, "Invalid OTP");
                u.otp = null;
                u.verified = true;
                return message("Number verified");
            }
            case "POST contacts": {
                User u = user(json.get("user_id").getAsString());
                List<String[]> list = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray("contacts")) {
                    JsonObject c = e.getAsJsonObject();
                    list.add(new String[]{c.get("name").getAsString(), c.get("number").getAsString()});
                }
                u.contacts = list;
                return obj("user_id", u.id, "message", list.size() + " contacts saved");
            }
            case "GET contacts": return contacts(user(p.get("user_id")), base);
            case "POST invite": {
                User u = user(p.get("user_id"));
                String number = p.get("mobile_number").trim();
                u.invited.add(digits(number));
                // A number in international form (+ or 00) from another country code is abroad.
                boolean abroad = number.matches("(\\+|00).*") && !countryCode(digits(number)).equals(countryCode(u.mobile));
                return ok(obj("isInternational", abroad, "message", "Invitation sent to " + number));
            }
            case "POST requests/send": {
                User u = user(p.get("user_id")), v = user(p.get("friend_id"));
                if (u == v || u.friends.contains(v.id)) throw new Fail(400, "Already friends");
                if (v.sent.contains(u.id)) {
                    befriend(u, v);
                    return message("You and " + v.name + " are now friends");
                }
                u.sent.add(v.id);
                return message("Friend request sent to " + v.name);
            }
            case "POST requests/approve": {
                User u = user(p.get("user_id")), v = user(p.get("friend_id"));
                if (!v.sent.remove(u.id)) throw new Fail(400, "No request from this user");
                if (!"1".equals(p.get("status"))) return message("Request refused");
                befriend(u, v);
                return message(v.name + " is now your friend");
            }
            case "POST requests/withdraw": {
                User u = user(p.get("user_id")), v = user(p.get("friend_id"));
                if (!u.sent.remove(v.id)) throw new Fail(400, "No request to withdraw");
                return message("Request withdrawn");
            }
            case "GET requests": {
                User u = user(p.get("user_id"));
                List<Object> sent = new ArrayList<>(), received = new ArrayList<>();
                for (int id : u.sent) {
                    User v = users.get(id);
                    sent.add(obj("user_id", String.valueOf(id), "user_name", v.name, "profile_picture", picture(v, base)));
                }
                for (User v : users.values()) {
                    if (v.sent.contains(u.id))
                        received.add(obj("user_id", String.valueOf(v.id), "user_name", v.name, "profile_picture",
                                picture(v, base), "message", v.name + " wants to be your friend"));
                }
                return ok(obj("sended", sent, "recived", received));
            }
            case "GET friends": {
                User u = user(p.get("user_id"));
                List<Object> list = new ArrayList<>();
                for (int id : u.friends) list.add(location(u, users.get(id), base));
                return ok(list);
            }
            case "POST friends/location": {
                User u = user(p.get("user_id")), v = user(p.get("friend_id"));
                if (!u.friends.contains(v.id)) throw new Fail(400, "Not a friend");
                return obj("error", false, "data", location(u, v, base));
            }
            case "POST friends/remove": {
                User u = user(p.get("user_id")), v = user(p.get("friend_id"));
                if (!u.friends.remove(v.id)) throw new Fail(400, "Not a friend");
                v.friends.remove(u.id);
                u.settings.remove(v.id);
                v.settings.remove(u.id);
                return message(v.name + " removed");
            }
            case "POST location": {
                User u = user(p.get("user_id"));
                place(u, p);
                return message("Location updated");
            }
            case "POST settings/friends": {
                User u = user(json.get("user_id").getAsString());
                Map<Integer, Setting> changes = new HashMap<>();
                for (JsonElement e : json.getAsJsonArray("settings")) {
                    JsonObject s = e.getAsJsonObject();
                    Setting setting = new Setting();
                    setting.name = s.get("setting").getAsString();
                    if (!Arrays.asList(SETTINGS).contains(setting.name)) throw new Fail(400, "Unknown setting " + setting.name);
                    String time = s.has("hidden_time") && !s.get("hidden_time").isJsonNull() ? s.get("hidden_time").getAsString() : "";
                    long minutes = time.matches("\\d+") ? Long.parseLong(time) : 0;
                    if (setting.name.equals("Hidden") && minutes > 0) setting.until = System.currentTimeMillis() + minutes * 60000;
                    changes.put(s.get("friend_id").getAsInt(), setting);
                }
                changes.keySet().retainAll(u.friends);
                u.settings.putAll(changes);
                return message("Settings updated");
            }
            case "GET settings/friends": {
                User u = user(p.get("user_id"));
                Map<String, Object> lists = new LinkedHashMap<>();
                for (String name : SETTINGS) lists.put(name, new ArrayList<>());
                for (int id : u.friends) {
                    User v = users.get(id);
                    String setting = setting(u, id);
                    ((List<Object>) lists.get(setting)).add(obj("id", id, "contact_name", nameFor(u, v), "profile_picture",
                            picture(v, base), "setting", setting, "hidden_time", hiddenMinutes(u, id)));
                }
                return ok(lists);
            }
            case "POST settings/notification": {
                User u = user(p.get("user_id"));
                u.notify.put("notification", Integer.parseInt(p.get("status")));
                return message("Notification setting saved");
            }
            case "POST settings/update": {
                User u = user(p.get("user_id"));
                for (String key : new String[]{"is_location", "is_battery", "is_gps"})
                    u.notify.put(key, Integer.parseInt(p.get(key)));
                return message("Settings saved");
            }
            case "GET profile": {
                User u = user(p.get("user_id"));
                Map<String, Object> data = obj("user_id", u.id, "user_name", u.name, "mobile_number", u.mobile,
                        "profile_picture", picture(u, base));
                data.putAll(u.notify);
                return ok(data);
            }
            case "POST profile": {
                User u = user(p.get("user_id"));
                String image = p.getOrDefault("image", "").trim();
                if (!image.isEmpty()) {
                    // data:image/png;base64,....
                    int comma = image.indexOf(',');
                    u.pictureType = image.startsWith("data:") ? image.substring(5, image.indexOf(';')) : "image/png";
                    u.picture = Base64.getMimeDecoder().decode(image.substring(comma + 1));
                    u.pictureVersion++;
                }
                if (!p.getOrDefault("name", "").trim().isEmpty()) u.name = p.get("name").trim();
                return message("Profile updated");
            }
            case "POST share": {
                User u = user(p.get("user_id"));
                if ("1".equals(p.get("status"))) {
                    u.shareToken = null;
                    return ok(obj("link", "", "message", "Sharing stopped"));
                }
                if (u.shareToken == null) u.shareToken = UUID.randomUUID().toString().replace("-", "");
                return ok(obj("link", base + "share/" + u.shareToken, "message", "Sharing started"));
            }
            case "POST shortener": {
                String longUrl = json != null && json.has("longUrl") ? json.get("longUrl").getAsString() : p.get("longUrl");
                if (longUrl == null || longUrl.isEmpty()) throw new Fail(400, "longUrl missing");
                String code = Integer.toString(shortLinks.size() + 1000, 36);
                shortLinks.put(code, longUrl);
                return obj("id", base + "s/" + code, "longUrl", longUrl);
            }
            case "GET cctv": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> c : cctv) {
                    Map<String, Object> entry = new LinkedHashMap<>(c);
                    String link = String.valueOf(c.get("link"));
                    entry.put("link", link.startsWith("http") ? link : base + link);
                    list.add(entry);
                }
                return ok(list);
            }
        }
        String[] parts = route.split("[ /]", 3);
        if (parts[0].equals("GET") && parts.length == 3) {
            if (parts[1].equals("s") && shortLinks.containsKey(parts[2])) {
                ex.getResponseHeaders().add("Location", shortLinks.get(parts[2]));
                send(ex, 302, "text/plain", new byte[0]);
                return null;
            }
            if (parts[1].equals("images")) {
                User u = user(parts[2].replaceAll("-.*", ""));
                if (u.picture == null) throw new Fail(404, "No picture");
                send(ex, 200, u.pictureType, u.picture);
                return null;
            }
            if (parts[1].equals("share")) {
                for (User u : users.values()) {
                    if (parts[2].equals(u.shareToken)) {
                        send(ex, 200, "text/html; charset=utf-8", ("<html><body><h2>" + esc(u.name) + "</h2><p>" + esc(u.address)
                                + "</p><p>" + u.lat + ", " + u.lng + "</p><p>Last seen " + u.lastSeen
                                + "</p></body></html>").getBytes(UTF_8));
                        return null;
                    }
                }
            }
            if (parts[1].equals("cctv") && parts[2].matches("\\d+") && Integer.parseInt(parts[2]) < cctv.size()) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h2>Camera: "
                        + esc(String.valueOf(cctv.get(Integer.parseInt(parts[2])).get("location_name"))) + "</h2></body></html>").getBytes(UTF_8));
                return null;
            }
        }
        throw new Fail(404, "Not found: " + route);
    }

    private Object register(Map<String, String> p) {
        String mobile = digits(p.get("mobile_number"));
        if (mobile.length() < 6) throw new Fail(400, "Invalid mobile number");
        User u = byMobile(mobile);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.mobile = mobile;
            users.put(u.id, u);
        }
        if (p.get("user_name") != null) u.name = p.get("user_name");
        place(u, p);
        u.otp = String.valueOf(1000 + random.nextInt(9000));
        // The code is only printed and kept in LOG, not texted as the real backend does, so a test
        // reads it back through log() before it calls verify.
        log("OTP for " + mobile + ": " + u.otp);
        return ok(obj("user_id", u.id, "mobile", mobile, "message", "OTP sent to " + mobile));
    }

    private void place(User u, Map<String, String> p) {
        if (p.get("latitude") != null) u.lat = Double.parseDouble(p.get("latitude"));
        if (p.get("longitude") != null) u.lng = Double.parseDouble(p.get("longitude"));
        if (p.get("address") != null) u.address = p.get("address");
        if (p.get("batery_percentage") != null) u.battery = Integer.parseInt(p.get("batery_percentage"));
        if (p.get("charging_status") != null) u.charging = Integer.parseInt(p.get("charging_status"));
        u.lastSeen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Object contacts(User u, String base) {
        List<Object> contacts = new ArrayList<>(), friends = new ArrayList<>(), requested = new ArrayList<>();
        for (String[] c : u.contacts) {
            User v = match(c[1]);
            boolean requestedAlready = v == null ? u.invited.contains(digits(c[1]))
                    : v == u || u.friends.contains(v.id) || u.sent.contains(v.id);
            contacts.add(obj("contact_name", c[0], "mobile_number", c[1], "installed", v == null ? 0 : 1,
                    "id", v == null ? 0 : v.id, "profile_picture", v == null ? "" : picture(v, base), "isRequested", requestedAlready));
        }
        for (int id : u.friends) friends.add(friend(u, users.get(id), base));
        for (int id : u.sent) requested.add(friend(u, users.get(id), base));
        return ok(obj("contacts", contacts, "friends", friends, "requestedByMe", requested));
    }

    private Map<String, Object> friend(User u, User v, String base) {
        return obj("contact_name", nameFor(u, v), "id", v.id, "installed", 1, "mobile_number", v.mobile,
                "profile_picture", picture(v, base), "isRequested", u.sent.contains(v.id));
    }

    /** What viewer u sees of friend f: f's setting for u decides. */
    private Map<String, Object> location(User u, User f, String base) {
        String seen = setting(f, u.id);
        String city = city(f.address);
        Map<String, Object> m = obj("id", String.valueOf(f.id), "user_name", f.name, "mobile", f.mobile,
                "profile_picture", picture(f, base), "batery_percentage", String.valueOf(f.battery),
                "charging_status", String.valueOf(f.charging), "last_seen", f.lastSeen, "updated_at", f.lastSeen,
                "setting", seen, "my_setting", setting(u, f.id), "my_hidden_time", hiddenMinutes(u, f.id),
                "latitude", 0.0, "longitude", 0.0, "address", "", "city", "");
        if (seen.equals("RealTime")) {
            m.putAll(obj("latitude", f.lat, "longitude", f.lng, "address", f.address, "city", city));
        } else if (seen.equals("OnlyCity")) {
            // About a tenth of a degree, so no street can be told.
            m.putAll(obj("latitude", Math.round(f.lat * 10) / 10.0, "longitude", Math.round(f.lng * 10) / 10.0,
                    "address", city, "city", city));
        }
        return m;
    }

    /** The owner's setting for a friend; an expired Hidden goes back to RealTime. */
    private String setting(User owner, int friendId) {
        Setting s = owner.settings.get(friendId);
        if (s != null && s.until > 0 && System.currentTimeMillis() >= s.until) owner.settings.remove(friendId);
        s = owner.settings.get(friendId);
        return s == null ? "RealTime" : s.name;
    }

    /** Minutes left of a Hidden setting, "" when none is running. */
    private String hiddenMinutes(User owner, int friendId) {
        Setting s = owner.settings.get(friendId);
        if (!setting(owner, friendId).equals("Hidden") || s.until == 0) return "";
        return String.valueOf((s.until - System.currentTimeMillis() + 59999) / 60000);
    }

    /** "street, city, state zip, country" gives the city. */
    private static String city(String address) {
        String[] parts = address.split(",");
        return parts[Math.max(0, parts.length - 3)].replaceAll("\\d", "").trim();
    }

    private String nameFor(User u, User v) {
        for (String[] c : u.contacts) if (match(c[1]) == v) return c[0];
        return v.name;
    }

    private static void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.sent.remove(b.id);
        b.sent.remove(a.id);
    }

    private User user(String id) {
        User u = id == null ? null : users.get(Integer.parseInt(id.trim()));
        if (u == null) throw new Fail(404, "Unknown user " + id);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    /** A verified user whose number ends with the contact's number (local numbers lack the country code). */
    private User match(String number) {
        String d = digits(number).replaceFirst("^0+", "");
        if (d.length() < 7) return null;
        for (User u : users.values()) if (u.verified && u.mobile.endsWith(d)) return u;
        return null;
    }

    private static String countryCode(String digits) {
        digits = digits.replaceFirst("^0+", "");
        if (digits.length() < 3) return digits;
        int n = digits.startsWith("1") || digits.startsWith("7") ? 1 : CC2.contains(digits.substring(0, 2)) ? 2 : 3;
        return digits.substring(0, n);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String picture(User u, String base) {
        return u.picture == null ? "" : base + "images/" + u.id + "-" + u.pictureVersion;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("code", 200, "data", data);
    }

    private static Map<String, Object> message(String text) {
        return ok(obj("message", text));
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static void multipart(String body, String type, Map<String, String> p) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            p.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** stubs/backend/cctv.json from the working directory, else backend/cctv.json on the class path. */
    private static List<Map<String, Object>> loadCctv() throws IOException {
        Path file = Paths.get("stubs", "backend", "cctv.json");
        InputStream in = Files.exists(file) ? Files.newInputStream(file)
                : BackendServer.class.getResourceAsStream("/backend/cctv.json");
        if (in == null) return new ArrayList<>();
        try (Reader reader = new InputStreamReader(in, UTF_8)) {
            return GSON.fromJson(reader, new TypeToken<List<Map<String, Object>>>() {}.getType());
        }
    }
}
