// Stand-in for the app's backend server (the REST-like API at Utils.base_url that model/JSONParser talks to): users, follows, follow requests, drops, interactions and unread counts, kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The app's backend under /api/v1/ (multipart/form-data POSTs in, one line of JSON out:
 * {"success": ...} or {"error": "..."}), plus generated avatars at /api/v1/avatar/&lt;username&gt;.png.
 * The chat service (/layer/, /token) is {@link LayerService}, registered on the same port.
 * Every request except activeuser/auth and the avatars needs the header "Authorization: &lt;auth code&gt;".
 * Codes used in replies: is_followed / user_is_followed / interaction_user_is_followed = "1" the caller
 * follows that user, "2" the caller's request to follow is pending, "0" neither; prv_pub_type "0" public,
 * "1" private; request status "0" pending ("1" accepted, "2" rejected, as user/followaccept takes them);
 * user status "1" (an active account). Times are epoch seconds as strings.
 */
public class StubServer {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final String API = "/api/v1/";
    static final double RADIUS_KM = 50;
    static final int PAGE = 20, FEED_PAGE = 100, ACTIVITY_PAGE = 30;

    static class User {
        int id; String username, name, aboutme = "", deviceId, deviceType, auth;
        String prv = "0", cloakNoti = "1", followNoti = "1";
        int unread, badgeTold, followersOffset;
        Set<Integer> following = new LinkedHashSet<Integer>();
    }
    static class Req { int id, from, to; long date; String status = "0"; }
    static class Drop { int id, owner; String lat, lng, location, passcode, share, category, name; long time; }
    static class Act { int id, to, actor, owner; String type; Drop drop; long stamp; }

    private final Object lock = new Object();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final List<Req> requests = new ArrayList<Req>();
    private final Map<Integer, Drop> drops = new LinkedHashMap<Integer, Drop>(); // owner id -> the drop
    private final List<Act> acts = new ArrayList<Act>();
    private int nextUser = 1, nextReq = 1, nextDrop = 1, nextAct = 1;
    private long lastIssued; // the newest date_time handed out by activeuser/interactionsnew
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService executor;
    /** The chat service on the same port. */
    public LayerService layer;

    private StubServer() { }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        final StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newFixedThreadPool(6, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.executor);
        s.http.createContext(API, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.layer = new LayerService(s);
        s.layer.register(s.http);
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.url());
    }

    // ------------------------------------------------------------------ helpers for tests (same code as HTTP)

    /** Registers (or finds) the account of a device, like activeuser/auth; returns its auth code. */
    public String auth(String deviceId) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("device_id", deviceId);
        f.put("type", "android");
        Object r = dispatch(null, "activeuser/auth", f, url());
        Object code = r instanceof Map ? ((Map<?, ?>) r).get("success") : null;
        return code instanceof String ? (String) code : null;
    }

    /** Runs an endpoint (path under /api/v1/, e.g. "user/myfollows") as the user of that auth code; returns the reply line. */
    public String call(String authCode, String path, Map<String, String> fields) {
        if (path.startsWith("/")) path = path.substring(1);
        if (path.startsWith("api/v1/")) path = path.substring("api/v1/".length());
        Object r = dispatch(authCode, path, fields == null ? new LinkedHashMap<String, String>() : fields, url());
        return json(r == null ? err("unknown endpoint") : r);
    }

    /** The username of an auth code, or null. */
    public String usernameOf(String authCode) {
        synchronized (lock) {
            User u = byAuth(authCode);
            return u == null ? null : u.username;
        }
    }

    /**
     * Test-only: an extra number added to a user's computed follower count (follows are otherwise the
     * only source), so that a test can reach the badge tiers of user/update_insta_twitt_details.
     */
    public void setFollowersOffset(String username, int n) {
        synchronized (lock) {
            User u = byName(username);
            if (u == null) throw new IllegalArgumentException("no user " + username);
            u.followersOffset = n;
        }
    }

    /** Test-only: dates every interaction that user made that many seconds earlier, as events of the past. */
    public void backdate(String username, long seconds) {
        synchronized (lock) {
            User u = byName(username);
            for (Act a : acts) if (a.actor == u.id) a.stamp -= seconds;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(API.length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("avatar/") && path.endsWith(".png")) {
                String name = path.substring("avatar/".length(), path.length() - 4);
                boolean known;
                synchronized (lock) { known = byName(name) != null; }
                if (!known) {
                    send(ex, 404, "image/png", new byte[0]);
                } else {
                    send(ex, 200, "image/png", png(48, 48, colour(name.toLowerCase(Locale.US))));
                }
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> fields = new LinkedHashMap<String, String>();
            parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), fields);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host + "/" : url();
            Object r = dispatch(ex.getRequestHeaders().getFirst("Authorization"), path, fields, base);
            if (r == null) {
                send(ex, 404, "application/json; charset=utf-8", json(err("unknown endpoint")).getBytes(UTF8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(r).getBytes(UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", json(err("server error: " + e)).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Text parts of a multipart/form-data body, by their Content-Disposition name (file parts give ""). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> out) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).trim();
                if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) return;
        String text = new String(body, LATIN1); // byte-for-byte, so offsets stay byte offsets
        String delim = "--" + boundary;
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (text.startsWith("--", start)) break; // closing delimiter
            int next = text.indexOf(delim, start);
            if (next < 0) break;
            String part = text.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int sep = part.indexOf("\r\n\r\n");
            if (sep >= 0) {
                String headers = part.substring(0, sep);
                String content = part.substring(sep + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = null;
                boolean file = false;
                for (String h : headers.split("\r\n")) {
                    if (h.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                        name = param(h, "name");
                        file = param(h, "filename") != null;
                    }
                }
                if (name != null) out.put(name, file ? "" : new String(content.getBytes(LATIN1), UTF8));
            }
            pos = next;
        }
    }

    /** The value of a header parameter such as name="x" (null when absent). */
    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ endpoints

    /** The reply (a Map to serialise) for one request, or null for an unknown endpoint. */
    Object dispatch(String authHeader, String path, Map<String, String> f, String base) {
        // The chat service is asked outside our lock, so that it may call back into this server.
        List<String> participants = null;
        if (path.equals("user/channelusers") && layer != null) {
            participants = layer.participants(get(f, "channel_url"));
        }
        synchronized (lock) {
            if (path.equals("activeuser/auth")) return doAuth(f);
            User me = byAuth(authHeader);
            if (me == null) return err("Invalid or missing auth code");
            String[] seg = path.split("/");
            if (seg.length == 3 && seg[0].equals("user")) {
                User target = byName(seg[1]);
                if (seg[2].equals("follow")) return follow(me, target);
                if (seg[2].equals("unfollow")) return unfollow(me, target);
                if (seg[2].equals("followers") || seg[2].equals("following")) {
                    return followList(me, target, seg[2].equals("followers"), page(f), base);
                }
                return null;
            }
            if (path.equals("activeuser/profile")) return ok(profile(me, base));
            if (path.equals("activeuser/feed")) return feed(me, f, base);
            if (path.equals("posts/new")) return newDrop(me, f);
            if (path.equals("user/cloaked")) return uncloak(me, f);
            if (path.equals("user/myfollows")) return myFollows(me);
            if (path.equals("activeuser/pendingrequest")) return pendingRequests(me, page(f), base);
            if (path.equals("user/followaccept")) return followAccept(me, f);
            if (path.equals("activeuser/interactionsnew")) return interactions(me, f, base);
            if (path.equals("activeuser/get_unread_count")) return ok(obj("unread_count", String.valueOf(me.unread)));
            if (path.equals("activeuser/clear_unread_count")) {
                me.unread = 0;
                return ok(obj("unread_count", "0"));
            }
            if (path.equals("user/update_insta_twitt_details")) return badge(me);
            if (path.equals("activeuser/update_profile_field")) return updateField(me, get(f, "field"), get(f, "value"));
            if (path.equals("user/update_abouturself")) {
                if (!f.containsKey("aboutme")) return err("aboutme is required");
                return updateField(me, "aboutme", get(f, "aboutme"));
            }
            if (path.equals("user/update_usertype")) return updateUserType(me, f);
            if (path.equals("user/update_notification")) return updateNotification(me, f);
            if (path.equals("explore/search_users")) return search(me, f, base);
            if (path.equals("posts/likers")) {
                // No screen can like a drop (nothing calls posts/like), so no drop has likers.
                return ok(obj("page", page(f), "results", new ArrayList<Object>()));
            }
            if (path.equals("user/channelusers")) return channelUsers(me, participants, base);
            return null;
        }
    }

    private Object doAuth(Map<String, String> f) {
        String device = get(f, "device_id");
        if (device.isEmpty()) return err("device_id is required");
        for (User u : users.values()) {
            if (device.equals(u.deviceId)) return ok(u.auth);
        }
        User u = new User();
        u.id = nextUser++;
        u.username = "user" + u.id;
        u.name = u.username;
        u.deviceId = device;
        u.deviceType = get(f, "type");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        u.auth = sb.toString();
        users.put(u.id, u);
        return ok(u.auth);
    }

    private Map<String, Object> profile(User me, String base) {
        String followers = String.valueOf(followersCount(me));
        return obj("id", String.valueOf(me.id), "username", me.username, "name", me.name,
                "aboutme", me.aboutme, "caption", me.aboutme, "avatar_url", avatar(me, base), "cover_url", "",
                "posts", drops.containsKey(me.id) ? "1" : "0", "posified", "",
                "followers", followers, "followers_count", followers, "following", String.valueOf(me.following.size()),
                "location", "", "latitude", "", "longitude", "", "status", "1", "email", "",
                "unread_count", String.valueOf(me.unread), "token", "", "instagram_token", "", "twitter_token", "",
                "sendbird_accesstoken", "", "fb_token", "", "prv_pub_type", me.prv,
                "cloaked_notifi", me.cloakNoti, "follow_notifi", me.followNoti, "complete_profile", "1");
    }

    private Object feed(User me, Map<String, String> f, String base) {
        int page = page(f);
        List<Object> results = new ArrayList<Object>();
        double lat, lng;
        try {
            lat = Double.parseDouble(get(f, "latitude"));
            lng = Double.parseDouble(get(f, "longitude"));
        } catch (NumberFormatException e) {
            // Not an error reply: the app wipes its saved auth code on any "error" from the feed.
            return ok(obj("page", page, "results", results));
        }
        String cat = get(f, "category");
        List<Drop> list = new ArrayList<Drop>(drops.values());
        Collections.sort(list, new Comparator<Drop>() {
            public int compare(Drop a, Drop b) { return a.time != b.time ? (a.time > b.time ? -1 : 1) : b.id - a.id; }
        });
        for (Drop d : list) {
            User o = users.get(d.owner);
            boolean own = o.id == me.id, followed = me.following.contains(o.id);
            double km = km(lat, lng, Double.parseDouble(d.lat), Double.parseDouble(d.lng));
            if (km > RADIUS_KM) continue;
            if (!own && "1".equals(d.share) && !followed) continue;
            if (!own) {
                if (cat.equals("1") && !followed) continue;
            }
            results.add(obj("id", String.valueOf(d.id), "owner", String.valueOf(o.id), "nomineename", d.name,
                    "type", "drop", "time_ago", String.valueOf(d.time), "caption", "", "category", d.category,
                    "color_category", followed && !own ? "1" : "0", "content", "", "image_height", "", "image_width", "",
                    "background_color", "", "latitude", d.lat, "longitude", d.lng, "location", d.location,
                    "liked", "0", "likes", "0", "passcode", d.passcode, "prv_pub_type", o.prv,
                    "commentcount", "0", "spreads", "0", "user_username", o.username, "user_name", o.name,
                    "user_caption", o.aboutme, "user_avatar_url", avatar(o, base), "user_status", "1",
                    "user_is_followed", rel(me, o), "miles", String.format(Locale.US, "%.1f", km * 0.621371),
                    "count", ""));
        }
        return ok(obj("page", page, "results", slice(results, page, FEED_PAGE)));
    }

    private Object newDrop(User me, Map<String, String> f) {
        String lat, lng;
        try {
            lat = String.valueOf(Double.parseDouble(get(f, "latitude")));
            lng = String.valueOf(Double.parseDouble(get(f, "longitude")));
        } catch (NumberFormatException e) {
            return err("latitude and longitude are required");
        }
        Drop d = new Drop();
        d.id = nextDrop++;
        d.owner = me.id;
        d.lat = lat;
        d.lng = lng;
        d.location = get(f, "location");
        d.passcode = get(f, "passcode").isEmpty() ? "0" : get(f, "passcode");
        d.share = "1".equals(get(f, "share_type")) ? "1" : "0";
        d.category = get(f, "category");
        d.name = get(f, "name").isEmpty() ? me.username : get(f, "name");
        d.time = now();
        drops.put(me.id, d); // one drop per user: a new one replaces the old
        for (User u : followersOf(me)) {
            addAct(u.id, "uncloaked", me.id, me.id, d);
            u.unread++;
        }
        addAct(me.id, "uncloaked", me.id, me.id, d);
        return ok("Cloaked!");
    }

    private Object uncloak(User me, Map<String, String> f) {
        String id = get(f, "id");
        if (!id.isEmpty() && !id.equals(String.valueOf(me.id))) return err("You can only uncloak yourself");
        if (drops.remove(me.id) == null) return err("You have no drop");
        return ok("Uncloaked!");
    }

    private Object myFollows(User me) {
        List<Object> followed = new ArrayList<Object>(), pending = new ArrayList<Object>();
        for (int id : me.following) {
            User u = users.get(id);
            followed.add(obj("id", String.valueOf(u.id), "username", u.username));
        }
        for (Req r : requests) {
            if (r.from == me.id && r.status.equals("0")) {
                User u = users.get(r.to);
                pending.add(obj("id", String.valueOf(u.id), "username", u.username));
            }
        }
        return ok(obj("followers", followed, "pending", pending));
    }

    private Object follow(User me, User target) {
        if (target == null) return err("No such user");
        if (target == me) return err("You cannot follow yourself");
        if (me.following.contains(target.id)) return ok("Followed!");
        if (pending(me, target) != null) return ok("Pending!");
        String reply;
        if (target.prv.equals("1")) {
            Req r = new Req();
            r.id = nextReq++;
            r.from = me.id;
            r.to = target.id;
            r.date = now();
            requests.add(r);
            reply = "Pending!";
        } else {
            me.following.add(target.id);
            reply = "Followed!";
        }
        addAct(target.id, "follow", me.id, target.id, null);
        target.unread++;
        return ok(reply);
    }

    private Object unfollow(User me, User target) {
        if (target == null) return err("No such user");
        me.following.remove(target.id);
        Req r = pending(me, target);
        if (r != null) requests.remove(r); // unfollowing also withdraws a waiting request
        return ok("Unfollowed!");
    }

    private Object followList(User me, User target, boolean followers, int page, String base) {
        if (target == null) return err("No such user");
        List<Object> rows = new ArrayList<Object>();
        List<User> list = followers ? followersOf(target) : new ArrayList<User>();
        if (!followers) for (int id : target.following) list.add(users.get(id));
        for (User u : list) rows.add(userRow(me, u, base));
        return ok(obj("page", page, "results", slice(rows, page, PAGE)));
    }

    private Object pendingRequests(User me, int page, String base) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = requests.size() - 1; i >= 0; i--) {
            Req r = requests.get(i);
            if (r.to != me.id || !r.status.equals("0")) continue;
            User u = users.get(r.from);
            rows.add(obj("id", String.valueOf(r.id), "follower_id", String.valueOf(r.from),
                    "following_id", String.valueOf(r.to), "date", String.valueOf(r.date), "status", r.status,
                    "username", u.username, "name", u.name, "avatar_url", avatar(u, base)));
        }
        return ok(obj("page", page, "results", slice(rows, page, PAGE)));
    }

    private Object followAccept(User me, Map<String, String> f) {
        String status = get(f, "status");
        if (!status.equals("1") && !status.equals("2")) return err("status must be 1 (accept) or 2 (reject)");
        for (Req r : requests) {
            if (r.to == me.id && r.status.equals("0") && String.valueOf(r.from).equals(get(f, "follower_id"))) {
                r.status = status;
                if (status.equals("1")) {
                    users.get(r.from).following.add(me.id);
                    return ok("Accepted!");
                }
                return ok("Rejected!");
            }
        }
        return err("No such request");
    }

    private Object interactions(User me, Map<String, String> f, String base) {
        long since = 0;
        try {
            since = Long.parseLong(get(f, "date_time"));
        } catch (NumberFormatException ignored) {
        }
        // date_time handed out = at least every existing stamp, and addAct stamps later events after it,
        // so "newer than date_time" neither repeats nor misses events within one second.
        long issued = now();
        for (Act a : acts) issued = Math.max(issued, a.stamp);
        lastIssued = Math.max(lastIssued, issued);
        List<Object> rows = new ArrayList<Object>();
        for (int i = acts.size() - 1; i >= 0; i--) {
            Act a = acts.get(i);
            if (a.to != me.id || a.stamp <= since) continue;
            User actor = users.get(a.actor), owner = users.get(a.owner);
            Drop d = a.drop;
            rows.add(obj("id", String.valueOf(d != null ? d.id : a.id), "interaction_type", a.type,
                    "interaction_time_ago", String.valueOf(a.stamp),
                    "interaction_user_id", String.valueOf(actor.id), "interaction_user_username", actor.username,
                    "interaction_user_name", actor.name, "interaction_user_caption", actor.aboutme,
                    "interaction_user_avatar_url", avatar(actor, base), "interaction_user_status", "1",
                    "interaction_user_is_followed", rel(me, actor),
                    "nomineename", d != null ? d.name : "", "type", d != null ? "drop" : "",
                    "time_ago", String.valueOf(d != null ? d.time : a.stamp), "caption", "",
                    "category", d != null ? d.category : "", "background_color", "", "content", "",
                    "likes", "0", "liked", "0", "commentcount", "0", "spreads", "0", "total_spreads", "0",
                    "location", d != null ? d.location : "",
                    "user_username", owner.username, "user_name", owner.name, "user_caption", owner.aboutme,
                    "user_avatar_url", avatar(owner, base), "user_status", "1", "user_is_followed", rel(me, owner)));
        }
        int page = page(f);
        return ok(obj("page", page, "date_time", String.valueOf(issued), "results", slice(rows, page, ACTIVITY_PAGE)));
    }

    private Object badge(User me) {
        int t = tier(followersCount(me));
        if (t > me.badgeTold) {
            me.badgeTold = t;
            return ok("b" + t);
        }
        return ok("0");
    }

    private Object updateField(User me, String field, String value) {
        value = value.trim();
        if (field.equals("name")) {
            if (value.isEmpty()) return err("Name cannot be empty");
            me.name = value;
        } else if (field.equals("aboutme")) {
            if (value.isEmpty()) return err("About cannot be empty");
            me.aboutme = value;
        } else {
            return err("Unknown field " + field);
        }
        return ok(obj(field, value));
    }

    private Object updateUserType(User me, Map<String, String> f) {
        String field = firstField(f);
        if (field == null) return err("A value is required");
        String v = f.get(field);
        if (!v.equals("0") && !v.equals("1")) return err("Use 0 (public) or 1 (private)");
        me.prv = v;
        return ok(obj(field, v));
    }

    private Object updateNotification(User me, Map<String, String> f) {
        String field = firstField(f);
        if (field == null) return err("A value is required");
        String v = f.get(field);
        if (!v.equals("0") && !v.equals("1")) return err("Use 0 (off) or 1 (on)");
        String k = field.toLowerCase(Locale.US);
        if (k.contains("cloak")) me.cloakNoti = v;
        else if (k.contains("follow")) me.followNoti = v;
        else return err("Unknown notification " + field);
        return ok(obj(field, v));
    }

    private Object search(User me, Map<String, String> f, String base) {
        String field = firstField(f);
        String q = field == null ? "" : f.get(field).trim().toLowerCase(Locale.US);
        List<Object> rows = new ArrayList<Object>();
        for (User u : users.values()) {
            if (u == me) continue;
            if (u.username.toLowerCase(Locale.US).contains(q) || u.name.toLowerCase(Locale.US).contains(q)) {
                rows.add(userRow(me, u, base));
            }
        }
        int page = page(f);
        return ok(obj("page", page, "results", slice(rows, page, PAGE)));
    }

    private Object channelUsers(User me, List<String> participants, String base) {
        List<Object> rows = new ArrayList<Object>();
        if (participants != null) {
            for (String p : participants) {
                User u = byName(p);
                if (u != null) rows.add(userRow(me, u, base));
            }
        }
        return ok(rows);
    }

    // ------------------------------------------------------------------ state helpers

    private User byAuth(String header) {
        if (header == null) return null;
        String code = header.trim();
        if (code.isEmpty()) return null;
        for (User u : users.values()) if (code.equals(u.auth)) return u;
        return null;
    }

    private User byName(String name) {
        if (name == null) return null;
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    private List<User> followersOf(User u) {
        List<User> out = new ArrayList<User>();
        for (User v : users.values()) if (v.following.contains(u.id)) out.add(v);
        return out;
    }

    private int followersCount(User u) {
        return followersOf(u).size() + u.followersOffset;
    }

    private Req pending(User from, User to) {
        for (Req r : requests) if (r.from == from.id && r.to == to.id && r.status.equals("0")) return r;
        return null;
    }

    /** The viewer's relation to u: "1" follows, "2" request pending, "0" neither. */
    private String rel(User viewer, User u) {
        if (viewer.following.contains(u.id)) return "1";
        return pending(viewer, u) != null ? "2" : "0";
    }

    private Map<String, Object> userRow(User viewer, User u, String base) {
        return obj("id", String.valueOf(u.id), "username", u.username, "name", u.name, "caption", u.aboutme,
                "avatar_url", avatar(u, base), "status", "1", "is_followed", rel(viewer, u),
                "followers_count", String.valueOf(followersCount(u)),
                "following_count", String.valueOf(u.following.size()), "prv_pub_type", u.prv);
    }

    private void addAct(int to, String type, int actor, int owner, Drop d) {
        Act a = new Act();
        a.id = nextAct++;
        a.to = to;
        a.type = type;
        a.actor = actor;
        a.owner = owner;
        a.drop = d;
        a.stamp = Math.max(now(), lastIssued + 1);
        acts.add(a);
    }

    /** 1..4 for >= 10,000 / 100,000 / 500,000 / 1,000,000 followers, else 0. */
    static int tier(int n) {
        return n >= 1000000 ? 4 : n >= 500000 ? 3 : n >= 100000 ? 2 : n >= 10000 ? 1 : 0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String avatar(User u, String base) {
        return base + "api/v1/avatar/" + u.username + ".png";
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String get(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v;
    }

    /** The first form field other than "page" and the filler "test" (for callers whose field name is free). */
    static String firstField(Map<String, String> f) {
        for (String k : f.keySet()) if (!k.equals("page") && !k.equals("test")) return k;
        return null;
    }

    static int page(Map<String, String> f) {
        try {
            return Math.max(1, Integer.parseInt(get(f, "page").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static List<Object> slice(List<Object> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ------------------------------------------------------------------ JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object v) { return obj("success", v); }

    static Map<String, Object> err(String message) { return obj("error", message); }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object x : (List<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, x);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ------------------------------------------------------------------ avatars

    /** A stable mid-tone colour per username. */
    static int colour(String name) {
        int h = name.hashCode() * 0x9E3779B1;
        return ((64 + ((h >>> 16) & 0x7f)) << 16) | ((64 + ((h >>> 8) & 0x7f)) << 8) | (64 + (h & 0x7f));
    }

    /** A w x h PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + 3 * w]; // filter byte 0, then RGB triples
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(LATIN1);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
