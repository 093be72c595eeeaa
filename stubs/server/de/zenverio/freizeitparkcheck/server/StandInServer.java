/*
 * Stand-in for the app's backend: the JSON API under HttpClient.BASE_URL (every path and method of
 * the api/ endpoint interfaces, plus server-events.json) and the radio schedule host read by
 * MainRadioFragment. Those hosts cannot be reached from these machines.
 * JDK HTTP server + Jackson. State is in memory, seeded from seed.json on the classpath; answers are
 * computed from that state and the request. Image URLs point at solid-colour PNGs generated here;
 * uploaded gallery images and avatars are kept and served back. privacy.php and terms.php are plain
 * HTML pages from the seed.
 * Premium is never granted through a request: users start unpaid, trial.php and
 * subscription-android.php refuse; only setPremium (called by tests) makes a user premium.
 */
package de.zenverio.freizeitparkcheck.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class StandInServer {

    private record Reply(int status, Object body) {}

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer http;
    private final String base;

    private final List<Map<String, Object>> users, parks, attractions, shows, events, images, flyers, banners,
            adminMessages, serverEvents, radio, waits, likes, comments, chat;
    private final Map<String, Object> categories, attractionTypes, pages;
    private final List<Object> skus;
    private final List<Map<String, Object>> ratings = new ArrayList<>(), parkChecks = new ArrayList<>(),
            attractionChecks = new ArrayList<>(), gforces = new ArrayList<>();
    private final Map<Long, byte[]> uploads = new HashMap<>(), avatars = new HashMap<>();
    private final Map<String, Map<String, Object>> uploadTokens = new HashMap<>();
    private final Map<Long, Long> inPark = new HashMap<>(), inParkSince = new HashMap<>(), readUntil = new HashMap<>();
    private final Map<Long, Map<String, Object>> pushSettings = new HashMap<>();
    private final Map<Long, List<String>> pushTokens = new HashMap<>();
    private final Set<String> seen = new HashSet<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private long nextId = 1000;

    /** Starts the server on 127.0.0.1 at the given port (0 = a free one). */
    public StandInServer(int port) throws IOException {
        Map<String, Object> seed;
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            seed = json.readValue(in, Map.class);
        }
        users = list(seed, "users");
        parks = list(seed, "parks");
        attractions = list(seed, "attractions");
        shows = list(seed, "shows");
        events = list(seed, "events");
        images = list(seed, "images");
        flyers = list(seed, "flyers");
        banners = list(seed, "banners");
        adminMessages = list(seed, "adminMessages");
        serverEvents = list(seed, "serverEvents");
        radio = list(seed, "radio");
        waits = list(seed, "waits");
        likes = list(seed, "likes");
        comments = list(seed, "comments");
        chat = list(seed, "chat");
        categories = (Map<String, Object>) seed.get("ratingCategories");
        skus = (List<Object>) seed.get("skus");
        attractionTypes = (Map<String, Object>) seed.get("attractionTypes");
        pages = (Map<String, Object>) seed.get("pages");
        long now = now();
        for (Map<String, Object> u : users) {
            // Keys and tokens are made anew at each start, so credentials a client saved in an
            // earlier run no longer match any user and get 401, unlike a backend that keeps its
            // accounts.
            u.put("apiKey", UUID.randomUUID().toString());
            u.put("token", UUID.randomUUID().toString());
            u.put("lastActivityTime", now - l(u.remove("lastActiveAgoSeconds")));
        }
        for (List<Map<String, Object>> timed : List.of(waits, images, likes, comments, chat, adminMessages, flyers))
            for (Map<String, Object> o : timed) o.put("at", now - l(o.remove("agoSeconds")));
        for (List<Map<String, Object>> withId : List.of(likes, comments, chat))
            for (Map<String, Object> o : withId) o.put("id", nextId++);

        // The server listens on the loopback address only, so unlike the real backend it answers
        // requests from this machine alone.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Value for the system property api.url. */
    public String apiUrl() {
        return base + "api/";
    }

    /** Value for the system property radio.schedule.url. */
    public String radioScheduleUrl() {
        return base + "radio/schedule";
    }

    /** Only tests call this: makes a user premium (lifetime) or unpaid again. */
    public synchronized void setPremium(String username, boolean premium) {
        Map<String, Object> u = users.stream().filter(x -> username.equals(x.get("username"))).findFirst().orElseThrow();
        u.put("premium", premium);
        u.put("premiumExpire", premium ? -1 : 0);
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null)
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        synchronized (this) {
            Object r;
            try {
                if (path.startsWith("/img/") && path.endsWith(".png")) r = png(path.substring(5, path.length() - 4));
                else if (path.startsWith("/upload/")) r = uploads.get(Long.parseLong(path.substring(8)));
                else if (path.startsWith("/avatar/")) r = avatars.get(Long.parseLong(path.substring(8)));
                else if (path.equals("/radio/schedule")) r = radio;
                else if (path.startsWith("/api/") && pages.containsKey(path.substring(5))) r = page((Map<String, Object>) pages.get(path.substring(5)));
                else if (path.startsWith("/api/")) r = api(ex.getRequestMethod() + " " + path.substring(5), q, body,
                        me(ex.getRequestHeaders().getFirst("Authorization")), ex.getRequestHeaders().getFirst("Accept-Language"));
                else r = null;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                r = new Reply(400, fail(String.valueOf(e)));
            }
            if (r == null) r = new Reply(404, fail("Nicht gefunden"));
            if (r instanceof Reply) {
                status = ((Reply) r).status;
                r = ((Reply) r).body;
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = path.startsWith("/img/") ? "image/png" : path.endsWith(".php") ? "text/html; charset=utf-8" : "image/jpeg";
            } else out = json.writeValueAsBytes(r);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The account of the Basic credentials (API key : token), or null. */
    private Map<String, Object> me(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] kt = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Map<String, Object> u = kt.length < 2 ? null : find(users, x -> kt[0].equals(x.get("apiKey")) && kt[1].equals(x.get("token")));
        if (u != null) u.put("lastActivityTime", now());
        return u;
    }

    /** A plain HTML page: its title as heading, its text as a paragraph. */
    private static byte[] page(Map<String, Object> page) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.get("title") + "</title></head><body><h1>" + page.get("title")
                + "</h1><p>" + page.get("text") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] png(String name) {
        return pngs.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((n.hashCode() & 0xffff) / 65535f, 0.6f, 0.85f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        });
    }

    // ---------------------------------------------------------------- API

    private Object api(String call, Map<String, String> q, byte[] body, Map<String, Object> me, String lang) throws IOException {
        Map<String, Object> in = body.length > 0 && body[0] == '{' ? json.readValue(body, Map.class) : new HashMap<>();
        long meId = me == null ? 0 : l(me.get("userID"));
        long now = now();
        switch (call) {
            // accounts
            case "POST register.php": return register(in);
            case "POST login.php": {
                Map<String, Object> u = find(users, x -> s(in.get("username")).equalsIgnoreCase(s(x.get("username")))
                        || s(in.get("username")).equalsIgnoreCase(s(x.get("email"))));
                if (u == null) return new Reply(401, m("success", false, "field", "username", "message", "Unbekannter Benutzername"));
                if (!s(in.get("password")).equals(u.get("password")))
                    return new Reply(401, m("success", false, "field", "password", "message", "Falsches Passwort"));
                return m("success", true, "apiKey", u.get("apiKey"), "securityToken", u.get("token"), "needEmailActivation", false);
            }
            case "GET user-check.php":
                if (me == null) return new Reply(401, m("success", false, "needEmailActivation", false, "banned", false, "message", "Zugangsdaten ungültig"));
                return m("success", true, "needEmailActivation", false, "banned", false);
            case "GET status.php": return ok();
            case "GET server-events.json":
                return m("messages", serverEvents.stream().map(e -> m("eventID", e.get("eventID"), "title", e.get("title"), "description", e.get("description"),
                        "timestamp", now, "eventTime", now + 3600 * l(e.get("inHours")), "eventEnd", now + 3600 * (l(e.get("inHours")) + l(e.get("hours"))))).collect(Collectors.toList()));

            // user
            case "GET user.php":
                if (q.containsKey("userID")) {
                    Map<String, Object> u = user(q(q, "userID"));
                    return u == null ? new Reply(404, fail("Unbekannter Benutzer")) : userData(u);
                }
                return me == null ? unauthorized() : userData(me);
            case "POST user.php":
                if (me == null) return unauthorized();
                avatars.put(meId, body);
                me.put("avatarVersion", nextId++);
                return m("success", true, "avatar", avatarUrl(meId), "avatar128", avatarUrl(meId));
            case "GET user-avatar.php": {
                long id = q.containsKey("userID") ? q(q, "userID") : meId;
                return user(id) == null ? new Reply(404, fail("Unbekannter Benutzer")) : m("success", true, "avatar", avatarUrl(id), "avatar128", avatarUrl(id));
            }
            case "GET auto-login.php":
                return me == null ? unauthorized() : m("success", true, "apiKey", me.get("apiKey"), "token", me.get("token"), "userID", meId);
            case "GET members.php":
                return m("success", true, "users", users.stream().map(this::userData).collect(Collectors.toList()));
            case "GET user-images.php":
                return m("success", true, "data", imageList(x -> true, me));
            case "GET user-attraction-check.php":
                return m("success", true, "data", where(attractionChecks, "userID", q(q, "userID")).stream().map(c -> {
                    Map<String, Object> a = attraction(l(c.get("attractionID")));
                    return m("attractionID", a.get("id"), "title", a.get("title"), "category", park(l(a.get("parkID"))).get("title"),
                            "imgUrl", img("attraction-" + a.get("id")), "time", c.get("at"));
                }).collect(Collectors.toList()));
            case "GET user-park-check.php":
                return m("success", true, "data", where(parkChecks, "userID", q(q, "userID")).stream().map(c -> {
                    Map<String, Object> p = park(l(c.get("parkID")));
                    return m("parkID", p.get("id"), "title", p.get("title"), "category", ((Map<String, Object>) p.get("country")).get("title"),
                            "imgUrl", img("park-" + p.get("id")), "time", c.get("at"));
                }).collect(Collectors.toList()));

            // presence in parks
            case "GET location.php":
                return m("success", true, "data", parks.stream().filter(p -> inPark.containsValue(l(p.get("id"))))
                        .map(p -> m("parkID", p.get("id"), "title", p.get("title"), "count", usersIn(l(p.get("id"))).size())).collect(Collectors.toList()));
            case "POST location.php":
                if (me == null) return unauthorized();
                inPark.put(meId, q(q, "parkID"));
                inParkSince.put(meId, now);
                return ok();
            case "DELETE location.php":
                if (me == null) return unauthorized();
                inPark.remove(meId);
                return ok();
            case "GET park-users.php":
                return m("success", true, "data", usersIn(q(q, "parkID")).stream().map(u -> m("userID", u.get("userID"), "userName", u.get("username"),
                        "userAvatarUrl", avatarUrl(l(u.get("userID"))), "premium", b(u.get("premium")), "group", u.getOrDefault("group", "DEFAULT"),
                        "time", inParkSince.get(l(u.get("userID"))))).collect(Collectors.toList()));
            case "GET geofences.php":
                return m("success", true, "geofences", parks.stream().map(p -> m("parkID", p.get("id"), "mapRadius", p.get("radius"),
                        "mapGeoLat", p.get("mapLat"), "mapGeoLng", p.get("mapLng"))).collect(Collectors.toList()));
            case "GET park-location.php": {
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                return m("success", true, "locations", parks.stream().map(p -> m("parkID", p.get("id"), "title", p.get("title"), "lat", p.get("mapLat"),
                        "lng", p.get("mapLng"), "radius", p.get("radius"), "distance", metres(lat, lng, d(p.get("mapLat")), d(p.get("mapLng")))))
                        .sorted(Comparator.comparingDouble(x -> d(x.get("distance")))).collect(Collectors.toList()));
            }

            // parks
            case "GET parks.php":
                return m("success", true, "data", parks.stream().map(p -> parkContent(p, me)).collect(Collectors.toList()));
            case "GET park.php": {
                Map<String, Object> p = park(q(q, "parkID"));
                if (p == null) return new Reply(404, fail("Unbekannter Park"));
                long id = l(p.get("id"));
                Map<String, Object> r = parkContent(p, me);
                r.putAll(rating("park", id, me));
                r.putAll(m("message", null, "timeOpen", p.get("timeOpen"), "price", p.get("price"),
                        "images", imageList(i -> l(i.get("parkID")) == id, me), "shows", where(shows, "parkID", id).size(),
                        "forum", "", "facebook", "", "twitter", "", "youtube", "", "instagram", ""));
                return r;
            }
            case "GET park-rating.php":
                return rating("park", q(q, "parkID"), me);
            case "POST park-rating.php":
                if (me == null) return unauthorized();
                rate("park", q(q, "parkID"), in, meId);
                return rating("park", q(q, "parkID"), me);
            case "GET park-check-in.php": {
                if (me == null) return unauthorized();
                boolean park = q.containsKey("parkID");
                List<Map<String, Object>> checks = park ? parkChecks : attractionChecks;
                String key = park ? "parkID" : "attractionID";
                long id = q(q, key);
                if (park ? park(id) == null : attraction(id) == null) return new Reply(404, fail("Unbekannt"));
                Map<String, Object> today = checkedInToday(checks, key, id, meId);
                if ("true".equals(q.get("unCheck"))) checks.remove(today);
                else if (today == null) checks.add(m("userID", meId, key, id, "at", now));
                return ok();
            }

            // attractions and waiting times
            case "GET attraction.php":
                return m("success", true, "attractions", attractions.stream().filter(a -> !q.containsKey("parkID") || l(a.get("parkID")) == q(q, "parkID"))
                        .map(a -> attractionContent(a, me)).collect(Collectors.toList()));
            case "POST attraction.php": {
                if (me == null) return unauthorized();
                Map<String, Object> a = attraction(l(in.get("attractionID")));
                if (a == null || l(a.get("parkID")) != q(q, "parkID")) return new Reply(404, fail("Unbekannte Attraktion"));
                waits.add(m("attractionID", a.get("id"), "userID", meId, "time", l(in.get("time")), "at", now));
                return m("success", true, "waitingTime", l(in.get("time")));
            }
            case "GET rand-attraction.php": {
                List<Map<String, Object>> all = new ArrayList<>(attractions);
                Collections.shuffle(all);
                return m("success", true, "attractions", all.subList(0, Math.min(5, all.size())).stream().map(a -> attractionContent(a, me)).collect(Collectors.toList()));
            }
            case "GET attraction-details.php": {
                Map<String, Object> a = attraction(q(q, "attractionID"));
                if (a == null) return new Reply(404, fail("Unbekannte Attraktion"));
                Map<String, Object> r = rating("attraction", l(a.get("id")), me);
                r.putAll(m("details", a.get("details"), "attraction", attractionContent(a, me)));
                return r;
            }
            case "POST attraction-rating.php":
                if (me == null) return unauthorized();
                rate("attraction", q(q, "attractionID"), in, meId);
                return rating("attraction", q(q, "attractionID"), me);
            case "GET top-waiting-time.php":
                return m("success", true, "data", attractions.stream().map(a -> attractionContent(a, me)).filter(a -> l(a.get("waitingTime")) > 0)
                        .sorted(Comparator.comparingLong(a -> -l(a.get("waitingTime")))).limit(10).collect(Collectors.toList()));

            // shows and events
            case "GET park-show.php":
                if (q.containsKey("objectID")) {
                    Map<String, Object> s = find(shows, x -> l(x.get("showID")) == q(q, "objectID"));
                    return s == null ? new Reply(404, fail("Unbekannte Show")) : detail("show", showContent(s), l(s.get("showID")), me);
                }
                return m("success", true, "data", shows.stream().filter(s -> !q.containsKey("parkID") || l(s.get("parkID")) == q(q, "parkID"))
                        .map(this::showContent).collect(Collectors.toList()));
            case "POST park-show.php": {
                if (me == null) return unauthorized();
                Map<String, Object> s = find(shows, x -> l(x.get("showID")) == q(q, "objectID"));
                if (s == null) return new Reply(404, fail("Unbekannte Show"));
                rate("show", l(s.get("showID")), in, meId);
                return detail("show", showContent(s), l(s.get("showID")), me);
            }
            case "GET park-event.php":
                if (q.containsKey("objectID")) {
                    Map<String, Object> e = find(events, x -> l(x.get("eventID")) == q(q, "objectID"));
                    return e == null ? new Reply(404, fail("Unbekanntes Event")) : detail("event", eventContent(e), l(e.get("eventID")), me);
                }
                return m("success", true, "data", events.stream().filter(e -> !q.containsKey("parkID") || l(e.get("parkID")) == q(q, "parkID"))
                        .map(this::eventContent).collect(Collectors.toList()));
            case "POST park-event.php": {
                if (me == null) return unauthorized();
                Map<String, Object> e = find(events, x -> l(x.get("eventID")) == q(q, "objectID"));
                if (e == null) return new Reply(404, fail("Unbekanntes Event"));
                rate("event", l(e.get("eventID")), in, meId);
                return detail("event", eventContent(e), l(e.get("eventID")), me);
            }

            // home, highscores, ads, flyers, news
            case "GET park-images.php":
                return m("success", true, "data", imageList(i -> l(i.get("parkID")) > 0, me));
            case "GET highscore.php":
                return m("success", true, "data", m("park", highscore(parkChecks, 5), "attraction", highscore(attractionChecks, 5)));
            case "GET highscore-park.php":
                return m("success", true, "data", highscore(parkChecks, Integer.MAX_VALUE));
            case "GET highscore-attraction.php":
                return m("success", true, "data", highscore(attractionChecks, Integer.MAX_VALUE));
            case "GET banner.php":
                return m("success", true, "banner", banners.stream().map(x -> m("image", img(s(x.get("name"))), "url", x.get("url"))).collect(Collectors.toList()));
            case "GET flyers.php":
                return m("success", true, "flyers", flyers.stream().filter(f -> !q.containsKey("objectID") || l(f.get("id")) == q(q, "objectID"))
                        .map(f -> flyerContent(f, meId)).collect(Collectors.toList()));
            case "GET flyer.php":
                return m("success", true, "data", flyers.stream().filter(f -> b(f.get("overlay")) && !seen.contains("flyer:" + meId + ":" + f.get("id")))
                        .map(f -> flyerContent(f, meId)).findFirst().orElse(null));
            case "POST flyer.php": {
                // the id is the message's only number, whatever its key
                Object id = in.values().stream().filter(v -> v instanceof Number).findFirst().orElse(null);
                if (id == null || find(flyers, f -> l(f.get("id")) == l(id)) == null) return new Reply(404, fail("Unbekannter Flyer"));
                seen.add("flyer:" + meId + ":" + l(id));
                return ok();
            }
            case "GET admin-message/":
                return m("success", true, "messages", adminMessages.stream().filter(a -> !q.containsKey("objectID") || l(a.get("id")) == q(q, "objectID"))
                        .map(a -> m("id", a.get("id"), "title", a.get("title"), "message", a.get("message"), "time", a.get("at"),
                                "image", img("news-" + a.get("id")), "unread", !seen.contains("admin:" + meId + ":" + a.get("id"))))
                        .collect(Collectors.toList()));
            case "POST admin-message/":
                seen.add("admin:" + meId + ":" + q(q, "messageID"));
                return m("success", true, "messages", List.of());

            // chat
            case "GET chat.php": return chatList();
            case "POST chat.php":
                if (me == null) return unauthorized();
                if (s(in.get("message")).isBlank()) return new Reply(400, fail("Leere Nachricht"));
                chat.add(m("id", nextId++, "userID", meId, "message", in.get("message"), "at", now, "lang", lang == null ? "de" : lang));
                return chatList();
            case "DELETE chat.php": {
                if (me == null) return unauthorized();
                Map<String, Object> c = find(chat, x -> l(x.get("id")) == q(q, "chatID"));
                if (c == null || l(c.get("userID")) != meId) return new Reply(403, fail("Nicht erlaubt"));
                chat.remove(c);
                return chatList();
            }

            // g-force
            case "GET g-force.php":
                if (q.containsKey("gForceID")) {
                    Map<String, Object> g = find(gforces, x -> l(x.get("id")) == q(q, "gForceID"));
                    if (g == null) return new Reply(404, fail("Unbekannte Messung"));
                    Map<String, Object> r = gforceContent(g);
                    r.put("data", ((List<Map<String, Object>>) g.getOrDefault("force", List.of())).stream().map(v -> m("idx", v.get("index"), "total", v.get("total"),
                            "vertical", v.get("vertical"), "lateral", v.get("lateral"))).collect(Collectors.toList()));
                    return r;
                }
                return m("data", gforces.stream().filter(g -> q.containsKey("userID") ? l(g.get("userID")) == q(q, "userID") : l(g.get("attractionId")) == q(q, "attractionID"))
                        .sorted(Comparator.comparingDouble(g -> -d(g.get("max")))).map(this::gforceContent).collect(Collectors.toList()));
            case "POST g-force.php":
                if (me == null) return unauthorized();
                if (attraction(l(in.get("attractionId"))) == null) return new Reply(404, fail("Unbekannte Attraktion"));
                in.put("id", nextId++);
                in.put("userID", meId);
                gforces.add(in);
                return ok();
            case "DELETE g-force.php": {
                if (me == null) return unauthorized();
                Map<String, Object> g = find(gforces, x -> l(x.get("id")) == q(q, "gForceID"));
                if (g == null || l(g.get("userID")) != meId) return new Reply(403, fail("Nicht erlaubt"));
                gforces.remove(g);
                return ok();
            }

            // gallery, likes, comments
            case "GET gallery.php":
                if (q.containsKey("objectID"))
                    return m("success", true, "lastUpdate", now, "gallery", imageList(i -> l(i.get("imageID")) == q(q, "objectID"), me));
                return m("success", true, "lastUpdate", now, "gallery", imageList(i -> l(i.get("userID")) == q(q, "userId")
                        && l(i.get("at")) > (q.containsKey("lastChange") ? q(q, "lastChange") : -1), me));
            case "POST gallery.php": {
                if (me == null) return unauthorized();
                String token = UUID.randomUUID().toString();
                in.put("userID", meId);
                uploadTokens.put(token, in);
                return m("success", true, "token", token);
            }
            case "PUT gallery.php": {
                Map<String, Object> meta = uploadTokens.remove(q.get("token"));
                if (meta == null) return new Reply(403, fail("Ungültiges Token"));
                long id = nextId++;
                uploads.put(id, body);
                Object parkID = meta.containsKey("parkID") ? meta.get("parkID") : meta.get("parkId");
                images.add(m("imageID", id, "userID", meta.get("userID"), "parkID", parkID == null ? 0 : l(parkID), "title", meta.get("title"),
                        "caption", meta.get("caption"), "lat", meta.get("lat"), "lng", meta.get("lng"), "at", now));
                return m("success", true, "imageID", id, "url", base + "upload/" + id, "thumbnail", base + "upload/" + id, "mobile", base + "upload/" + id);
            }
            case "DELETE gallery.php": {
                if (me == null) return unauthorized();
                Map<String, Object> i = image(q(q, "imageID"));
                if (i == null || l(i.get("userID")) != meId) return new Reply(403, fail("Nicht erlaubt"));
                images.remove(i);
                uploads.remove(l(i.get("imageID")));
                return ok();
            }
            case "PUT rate.php":
            case "DELETE rate.php": {
                if (me == null) return unauthorized();
                long id = q(q, "imageID");
                if (image(id) == null) return new Reply(404, fail("Unbekanntes Bild"));
                Map<String, Object> like = find(likes, x -> l(x.get("imageID")) == id && l(x.get("userID")) == meId);
                if (call.startsWith("PUT") && like == null) likes.add(m("id", nextId++, "imageID", id, "userID", meId, "at", now));
                if (call.startsWith("DELETE")) likes.remove(like);
                return m("success", true, "rating", where(likes, "imageID", id).size());
            }
            case "POST rate.php":
                for (Map<String, Object> x : where(likes, "imageID", q(q, "imageID"))) x.put("read", true);
                return ok();
            case "GET comment.php":
                return commentList(q(q, "imageID"));
            case "POST comment.php": {
                if (me == null) return unauthorized();
                long id = q(q, "imageID");
                if (image(id) == null) return new Reply(404, fail("Unbekanntes Bild"));
                if (s(in.get("message")).isBlank()) return new Reply(400, fail("Leerer Kommentar"));
                comments.add(m("id", nextId++, "imageID", id, "userID", meId, "message", in.get("message"), "parent", in.get("commentID"), "at", now));
                return commentList(id);
            }
            case "DELETE comment.php": {
                if (me == null) return unauthorized();
                long id = q.containsKey("commentID") ? q(q, "commentID") : q(q, "responseID");
                Map<String, Object> c = find(comments, x -> l(x.get("id")) == id && l(x.get("imageID")) == q(q, "imageID"));
                if (c == null || l(c.get("userID")) != meId) return new Reply(403, fail("Nicht erlaubt"));
                comments.removeIf(x -> x == c || (x.get("parent") != null && l(x.get("parent")) == id));
                return commentList(q(q, "imageID"));
            }

            // premium: never granted here
            case "GET trial.php":
                return new Reply(403, fail("Testphase nicht verfügbar"));
            case "POST subscription-android.php":
                return new Reply(403, fail("Kauf konnte nicht bestätigt werden"));
            case "GET premium.php":
                return m("success", true, "data", skus);

            // push and activity
            case "POST push-android-device/":
                if (me == null) return unauthorized();
                List<String> tokens = pushTokens.computeIfAbsent(meId, k -> new ArrayList<>());
                tokens.remove(q.get("oldToken"));
                if (!tokens.contains(q.get("token"))) tokens.add(q.get("token"));
                return ok();
            case "GET push-notification/":
                if (me == null) return unauthorized();
                return m("settings", pushSettings(meId));
            case "POST push-notification/":
                if (me == null) return unauthorized();
                pushSettings(meId).putAll(in);
                return ok();
            case "GET activity.php": {
                if (me == null) return unauthorized();
                List<Map<String, Object>> all = activity(meId);
                int from = (int) Math.min(all.size(), 20 * q(q, "pageNo"));
                return m("messages", all.subList(from, Math.min(all.size(), from + 20)));
            }
            case "DELETE activity.php":
                if (me == null) return unauthorized();
                readUntil.put(meId, now);
                for (Map<String, Object> x : likes) if (ownerOf(x) == meId) x.put("read", true);
                return ok();
            case "GET unread-content/": {
                if (me == null) return unauthorized();
                Map<String, Object> counts = m("admin", 0L, "deal", 0L, "chat", chat.stream().filter(c -> l(c.get("userID")) != meId && l(c.get("at")) > readUntil.getOrDefault(meId, 0L)).count(),
                        "commentImage", 0L, "commentResponseImage", 0L, "likeImage", 0L);
                for (Map<String, Object> a : activity(meId)) if (b(a.get("unread"))) counts.merge(s(a.get("type")), 1L, (x, y) -> l(x) + l(y));
                return m("settings", counts);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private Object register(Map<String, Object> in) {
        String name = s(in.get("username")).trim(), mail = s(in.get("email")).trim(), pass = s(in.get("password"));
        if (name.length() < 3) return new Reply(400, m("success", false, "field", "username", "message", "Benutzername zu kurz"));
        if (find(users, u -> name.equalsIgnoreCase(s(u.get("username")))) != null)
            return new Reply(409, m("success", false, "field", "username", "message", "Benutzername vergeben"));
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Reply(400, m("success", false, "field", "email", "message", "E-Mail ungültig"));
        if (find(users, u -> mail.equalsIgnoreCase(s(u.get("email")))) != null)
            return new Reply(409, m("success", false, "field", "email", "message", "E-Mail vergeben"));
        if (pass.length() < 6) return new Reply(400, m("success", false, "field", "password", "message", "Passwort zu kurz"));
        Map<String, Object> u = m("userID", nextId++, "username", name, "email", mail, "password", pass,
                "gender", in.get("gender") == null ? "0" : s(in.get("gender")), "group", "DEFAULT", "points", 0, "coins", 0,
                "apiKey", UUID.randomUUID().toString(), "token", UUID.randomUUID().toString());
        users.add(u);
        return m("success", true, "apiKey", u.get("apiKey"), "securityToken", u.get("token"), "needEmailActivation", false,
                "message", "Registrierung erfolgreich. Du kannst dich jetzt anmelden.");
    }

    private Map<String, Object> userData(Map<String, Object> u) {
        long id = l(u.get("userID"));
        boolean premium = b(u.get("premium"));
        return m("success", true, "userID", id, "username", u.get("username"), "avatar", avatarUrl(id), "avatar128", avatarUrl(id),
                "ratings", ratings.stream().filter(r -> l(r.get("userID")) == id).map(r -> r.get("kind") + ":" + r.get("objectID")).distinct().count(),
                "forces", where(gforces, "userID", id).size(), "points", l(u.get("points")), "coins", l(u.get("coins")),
                "lastActivityTime", l(u.get("lastActivityTime")), "parkCheckIns", where(parkChecks, "userID", id).size(),
                "attractionCheckIns", where(attractionChecks, "userID", id).size(), "premium", premium, "premiumExpire", l(u.get("premiumExpire")),
                "trialAvailable", !premium, "group", u.getOrDefault("group", "DEFAULT"), "gender", u.getOrDefault("gender", "0"));
    }

    private String avatarUrl(long userID) {
        return avatars.containsKey(userID) ? base + "avatar/" + userID + "?v=" + user(userID).get("avatarVersion") : img("avatar-" + userID);
    }

    // ---------------------------------------------------------------- parks, attractions, shows, events

    private Map<String, Object> parkContent(Map<String, Object> p, Map<String, Object> me) {
        long id = l(p.get("id")), meId = me == null ? 0 : l(me.get("userID"));
        Map<String, Object> r = m("id", id, "title", p.get("title"), "isOpen", b(p.get("isOpen")), "enabled", true,
                "totalRate", rating("park", id, me).get("totalRate"), "map", img("map-" + id), "mapLat", p.get("mapLat"), "mapLng", p.get("mapLng"),
                "location", outline(p), "page", p.get("page"), "linkTitle", p.get("linkTitle"), "link", p.get("link"),
                "imgUrl", img("park-" + id), "icons", m("image", img("star-empty"), "imageHalf", img("star-half"), "imageFull", img("star-full")),
                "parkText", p.get("parkText"), "userCount", usersIn(id).size(), "checkIn", checkedInToday(parkChecks, "parkID", id, meId) != null,
                "attractionCount", where(attractions, "parkID", id).size(),
                "attractionCheckIn", attractionChecks.stream().filter(c -> l(c.get("userID")) == meId && l(attraction(l(c.get("attractionID"))).get("parkID")) == id)
                        .map(c -> c.get("attractionID")).distinct().count(),
                "country", obj(p.get("country"), "country"), "type", obj(p.get("type"), "type"), "weather", obj(p.get("weather"), "weather"),
                "for", ((List<Object>) p.get("for")).stream().map(f -> obj(f, "for")).collect(Collectors.toList()),
                "users", usersIn(id).stream().map(this::userData).collect(Collectors.toList()));
        r.putAll(colours(p));
        return r;
    }

    /** The park's outline: a square as wide as the park's radius around its centre. */
    private static List<Map<String, Object>> outline(Map<String, Object> p) {
        double lat = d(p.get("mapLat")), lng = d(p.get("mapLng")), dLat = d(p.get("radius")) / 2 / 111000, dLng = dLat / Math.cos(Math.toRadians(lat));
        return List.of(m("lat", lat - dLat, "lng", lng - dLng), m("lat", lat - dLat, "lng", lng + dLng),
                m("lat", lat + dLat, "lng", lng + dLng), m("lat", lat + dLat, "lng", lng - dLng));
    }

    private Map<String, Object> attractionContent(Map<String, Object> a, Map<String, Object> me) {
        long id = l(a.get("id")), meId = me == null ? 0 : l(me.get("userID"));
        Map<String, Object> p = park(l(a.get("parkID")));
        Map<String, Object> w = null;
        for (Map<String, Object> x : waits) if (l(x.get("attractionID")) == id) w = x;
        Map<String, Object> by = w == null ? null : user(l(w.get("userID")));
        Map<String, Object> rate = rating("attraction", id, me);
        Map<String, Object> r = m("id", id, "title", a.get("title"), "park", p.get("title"), "parkID", p.get("id"),
                "waitingTime", w == null ? -180 : l(w.get("time")), "waitingTimeUserID", by == null ? 0 : by.get("userID"), "time", w == null ? 0 : w.get("at"),
                "username", by == null ? null : by.get("username"), "avatar", by == null ? null : avatarUrl(l(by.get("userID"))),
                "avatar128", by == null ? null : avatarUrl(l(by.get("userID"))), "premium", by != null && b(by.get("premium")),
                "imgUrl", img("park-" + p.get("id")), "image", img(b(a.get("defaultImage")) ? "attraction-default" : "attraction-" + id), "isRate", true, "totalRate", rate.get("totalRate"), "hasRate", rate.get("hasRate"),
                "attractionType", img("type-" + a.get("type")), "attractionPublikum", img("publikum-" + a.get("publikum")), "lat", a.get("lat"), "lng", a.get("lng"),
                "checkIn", checkedInToday(attractionChecks, "attractionID", id, meId) != null, "typeNoWaitingTime", l(a.get("typeNoWaitingTime")),
                "closedStartTime", 0, "closedEndTime", 0);
        r.putAll(colours(p));
        return r;
    }

    private Map<String, Object> showContent(Map<String, Object> s) {
        Map<String, Object> p = park(l(s.get("parkID")));
        long offset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli()) / 1000;
        Map<String, Object> r = m("showID", s.get("showID"), "parkID", p.get("id"), "title", s.get("title"), "parkTitle", p.get("title"),
                "parkLogo", img("park-" + p.get("id")), "img", img("show-" + s.get("showID")), "link", p.get("page"), "text", s.get("text"),
                "parkLat", p.get("mapLat"), "parkLng", p.get("mapLng"), "mapLat", p.get("mapLat"), "mapLng", p.get("mapLng"),
                "type", obj(s.get("type"), "showtype"), "publikum", img("publikum-" + s.get("publikum")), "duration", s.get("duration"),
                "timezone", TimeZone.getDefault().getID(), "timezoneOffset", offset,
                "dates", List.of(m("times", s.get("times"), "dates", days(s.get("days")))));
        r.putAll(colours(p));
        return r;
    }

    private Map<String, Object> eventContent(Map<String, Object> e) {
        Map<String, Object> p = park(l(e.get("parkID")));
        Map<String, Object> r = m("eventID", e.get("eventID"), "parkID", p.get("id"), "title", e.get("title"), "parkTitle", p.get("title"),
                "parkLogo", img("park-" + p.get("id")), "img", img("event-" + e.get("eventID")), "link", e.get("link"), "text", e.get("text"),
                "parkLat", p.get("mapLat"), "parkLng", p.get("mapLng"), "type", obj(e.get("type"), "eventtype"), "dates", days(e.get("days")));
        r.putAll(colours(p));
        return r;
    }

    private Map<String, Object> detail(String kind, Map<String, Object> content, long id, Map<String, Object> me) {
        content.putAll(rating(kind, id, me));
        return content;
    }

    private List<String> days(Object offsets) {
        return ((List<Object>) offsets).stream().map(o -> LocalDate.now().plusDays(l(o)).toString()).collect(Collectors.toList());
    }

    private Map<String, Object> colours(Map<String, Object> park) {
        Map<String, Object> r = m("highlighted", b(park.get("highlighted")));
        if (park.get("colors") != null) r.putAll((Map<String, Object>) park.get("colors"));
        return r;
    }

    private Map<String, Object> obj(Object o, String kind) {
        Map<String, Object> x = (Map<String, Object>) o;
        return m("id", x.get("id"), "title", x.get("title"), "img", img(kind + "-" + x.get("id")));
    }

    // ---------------------------------------------------------------- ratings

    /** Stores the user's rates ({rate:[{categoryID, rate}]}) for an object, replacing earlier ones. */
    private void rate(String kind, long objectID, Map<String, Object> in, long userID) {
        ratings.removeIf(r -> kind.equals(r.get("kind")) && l(r.get("objectID")) == objectID && l(r.get("userID")) == userID);
        for (Map<String, Object> c : (List<Map<String, Object>>) in.getOrDefault("rate", List.of()))
            ratings.add(m("kind", kind, "objectID", objectID, "userID", userID, "categoryID", l(c.get("categoryID")), "rate", d(c.get("rate"))));
    }

    /** isRate, hasRate, totalRate (mean of all rates) and per category the mean (in halves) and the user's rate. */
    private Map<String, Object> rating(String kind, long objectID, Map<String, Object> me) {
        long meId = me == null ? 0 : l(me.get("userID"));
        List<Map<String, Object>> all = ratings.stream().filter(r -> kind.equals(r.get("kind")) && l(r.get("objectID")) == objectID).collect(Collectors.toList());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : (List<Map<String, Object>>) categories.get(kind)) {
            long cid = l(c.get("id"));
            double avg = all.stream().filter(r -> l(r.get("categoryID")) == cid).mapToDouble(r -> d(r.get("rate"))).average().orElse(0);
            double mine = all.stream().filter(r -> l(r.get("categoryID")) == cid && l(r.get("userID")) == meId).mapToDouble(r -> d(r.get("rate"))).findFirst().orElse(0);
            rows.add(m("id", cid, "title", c.get("title"), "img", img("star-empty"), "imageHalf", img("star-half"), "imageFull", img("star-full"),
                    "count", Math.round(avg * 2) / 2.0, "userRate", mine));
        }
        return m("success", true, "isRate", true, "hasRate", all.stream().anyMatch(r -> l(r.get("userID")) == meId),
                "totalRate", all.stream().mapToDouble(r -> d(r.get("rate"))).average().orElse(0), "rating", rows);
    }

    // ---------------------------------------------------------------- gallery, chat, g-force, highscores, activity

    private List<Map<String, Object>> imageList(Predicate<Map<String, Object>> filter, Map<String, Object> me) {
        long meId = me == null ? 0 : l(me.get("userID"));
        return images.stream().filter(filter).sorted(Comparator.comparingLong(i -> -l(i.get("at")))).map(i -> {
            long id = l(i.get("imageID"));
            Map<String, Object> u = user(l(i.get("userID")));
            String url = uploads.containsKey(id) ? base + "upload/" + id : img("gallery-" + id);
            long unreadLikes = l(i.get("userID")) == meId ? likes.stream().filter(x -> l(x.get("imageID")) == id && !b(x.get("read"))).count() : 0;
            return m("imageID", id, "title", i.get("title"), "caption", i.get("caption"), "url", url, "thumb", url, "uploaded", i.get("at"),
                    "lat", i.get("lat"), "lng", i.get("lng"), "userId", u.get("userID"), "userName", u.get("username"), "userAvatarUrl", avatarUrl(l(u.get("userID"))),
                    "group", u.getOrDefault("group", "DEFAULT"), "premium", b(u.get("premium")), "parkId", i.get("parkID"),
                    "parkLogo", l(i.get("parkID")) > 0 ? img("park-" + i.get("parkID")) : null, "rating", where(likes, "imageID", id).size(),
                    "hasRate", likes.stream().anyMatch(x -> l(x.get("imageID")) == id && l(x.get("userID")) == meId),
                    "comments", where(comments, "imageID", id).size(), "unreadLikes", unreadLikes, "unread", unreadLikes > 0);
        }).collect(Collectors.toList());
    }

    private Map<String, Object> commentList(long imageID) {
        return m("success", true, "comments", where(comments, "imageID", imageID).stream().filter(c -> c.get("parent") == null)
                .sorted(Comparator.comparingLong(c -> l(c.get("at")))).map(c -> {
                    Map<String, Object> r = comment(c);
                    r.put("responses", comments.stream().filter(x -> x.get("parent") != null && l(x.get("parent")) == l(c.get("id")))
                            .sorted(Comparator.comparingLong(x -> l(x.get("at")))).map(this::comment).collect(Collectors.toList()));
                    return r;
                }).collect(Collectors.toList()));
    }

    private Map<String, Object> comment(Map<String, Object> c) {
        Map<String, Object> r = userData(user(l(c.get("userID"))));
        r.putAll(m("commentID", c.get("id"), "message", c.get("message"), "time", c.get("at")));
        return r;
    }

    private Map<String, Object> chatList() {
        return m("success", true, "chat", chat.stream().sorted(Comparator.comparingLong(c -> l(c.get("at")))).map(c -> {
            Map<String, Object> r = userData(user(l(c.get("userID"))));
            r.putAll(m("id", c.get("id"), "message", c.get("message"), "time", c.get("at"), "translated", false,
                    "originalMessage", c.get("message"), "originalLanguage", c.getOrDefault("lang", "de")));
            return r;
        }).collect(Collectors.toList()));
    }

    private Map<String, Object> gforceContent(Map<String, Object> g) {
        Map<String, Object> a = attraction(l(g.get("attractionId")));
        Map<String, Object> p = park(l(a.get("parkID")));
        Map<String, Object> u = user(l(g.get("userID")));
        Map<String, Object> r = userData(u);
        r.putAll(m("id", g.get("id"), "time", l(g.get("timestamp")) / 1000, "userName", u.get("username"), "seat", g.get("seat"),
                "duration", g.get("duration"), "reported", false, "verticalMin", g.get("verticalMin"), "verticalMax", g.get("verticalMax"),
                "avg", g.get("avg"), "max", g.get("max"), "parkID", p.get("id"), "parkName", p.get("title"), "parkLogoUrl", img("park-" + p.get("id")),
                "attractionID", a.get("id"), "attractionName", a.get("title"), "attractionType", attractionTypes.get(a.get("type"))));
        return r;
    }

    /** The first max users ranked by their number of check-ins. */
    private List<Map<String, Object>> highscore(List<Map<String, Object>> checks, int max) {
        List<Map<String, Object>> ranked = users.stream().filter(u -> !where(checks, "userID", l(u.get("userID"))).isEmpty())
                .sorted(Comparator.comparingInt(u -> -where(checks, "userID", l(u.get("userID"))).size())).limit(max).collect(Collectors.toList());
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> u : ranked)
            r.add(m("position", r.size() + 1, "userID", u.get("userID"), "userName", u.get("username"), "avatar", avatarUrl(l(u.get("userID"))),
                    "avatar128", avatarUrl(l(u.get("userID"))), "premium", b(u.get("premium")), "counter", where(checks, "userID", l(u.get("userID"))).size()));
        return r;
    }

    /** The user's activity, newest first: likes and comments on own images, replies to own comments, news and deals. */
    private List<Map<String, Object>> activity(long meId) {
        long read = readUntil.getOrDefault(meId, 0L);
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> x : likes)
            if (ownerOf(x) == meId && l(x.get("userID")) != meId)
                r.add(m("type", "likeImage", "objectID", x.get("id"), "containerID", x.get("imageID"), "title", image(l(x.get("imageID"))).get("title"),
                        "message", user(l(x.get("userID"))).get("username"), "time", x.get("at"), "unread", !b(x.get("read")) && l(x.get("at")) > read));
        for (Map<String, Object> c : comments) {
            if (l(c.get("userID")) == meId) continue;
            Map<String, Object> parent = c.get("parent") == null ? null : find(comments, x -> l(x.get("id")) == l(c.get("parent")));
            String type = parent != null && l(parent.get("userID")) == meId ? "commentResponseImage" : parent == null && ownerOf(c) == meId ? "commentImage" : null;
            if (type != null)
                r.add(m("type", type, "objectID", c.get("id"), "containerID", c.get("imageID"), "title", user(l(c.get("userID"))).get("username"),
                        "message", c.get("message"), "time", c.get("at"), "unread", l(c.get("at")) > read));
        }
        for (Map<String, Object> a : adminMessages)
            r.add(m("type", "admin", "objectID", a.get("id"), "containerID", 0, "title", a.get("title"), "message", a.get("message"), "time", a.get("at"),
                    "unread", !seen.contains("admin:" + meId + ":" + a.get("id")) && l(a.get("at")) > read));
        for (Map<String, Object> f : flyers)
            if (!seen.contains("flyer:" + meId + ":" + f.get("id")))
                r.add(m("type", "deal", "objectID", f.get("id"), "containerID", 0, "title", f.get("title"), "message", f.get("url"), "time", f.get("at"), "unread", l(f.get("at")) > read));
        r.sort(Comparator.comparingLong(x -> -l(x.get("time"))));
        return r;
    }

    private long ownerOf(Map<String, Object> likeOrComment) {
        Map<String, Object> i = image(l(likeOrComment.get("imageID")));
        return i == null ? -1 : l(i.get("userID"));
    }

    private Map<String, Object> pushSettings(long meId) {
        return pushSettings.computeIfAbsent(meId, k -> m("admin", true, "deal", true, "chat", true,
                "commentImage", true, "commentResponseImage", true, "likeImage", true));
    }

    private Map<String, Object> flyerContent(Map<String, Object> f, long meId) {
        return m("id", f.get("id"), "title", f.get("title"), "image", img("flyer-" + f.get("id")), "url", f.get("url"),
                "seen", seen.contains("flyer:" + meId + ":" + f.get("id")));
    }

    // ---------------------------------------------------------------- small helpers

    private List<Map<String, Object>> usersIn(long parkID) {
        return users.stream().filter(u -> Objects.equals(inPark.get(l(u.get("userID"))), parkID)).collect(Collectors.toList());
    }

    private Map<String, Object> checkedInToday(List<Map<String, Object>> checks, String key, long id, long userID) {
        long midnight = LocalDate.now().atStartOfDay(TimeZone.getDefault().toZoneId()).toEpochSecond();
        return find(checks, c -> l(c.get(key)) == id && l(c.get("userID")) == userID && l(c.get("at")) >= midnight);
    }

    private Map<String, Object> user(long id) { return find(users, u -> l(u.get("userID")) == id); }
    private Map<String, Object> park(long id) { return find(parks, p -> l(p.get("id")) == id); }
    private Map<String, Object> attraction(long id) { return find(attractions, a -> l(a.get("id")) == id); }
    private Map<String, Object> image(long id) { return find(images, i -> l(i.get("imageID")) == id); }

    private String img(String name) {
        return base + "img/" + name + ".png";
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static Map<String, Object> ok() { return m("success", true); }
    private static Map<String, Object> fail(String message) { return m("success", false, "message", message); }
    private static Reply unauthorized() { return new Reply(401, fail("Bitte melde dich an")); }

    private static Map<String, Object> find(List<Map<String, Object>> list, Predicate<Map<String, Object>> p) {
        return list.stream().filter(p).findFirst().orElse(null);
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> list, String key, long value) {
        return list.stream().filter(x -> l(x.get(key)) == value).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
        return new ArrayList<>((List<Map<String, Object>>) seed.get(key));
    }

    private static long q(Map<String, String> q, String key) {
        return q.containsKey(key) ? Long.parseLong(q.get(key)) : -1;
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static long l(Object o) { return o == null ? 0 : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString()); }
    private static double d(Object o) { return o == null ? 0 : ((Number) o).doubleValue(); }
    private static boolean b(Object o) { return Boolean.TRUE.equals(o); }
    private static String s(Object o) { return o == null ? "" : o.toString(); }
}
