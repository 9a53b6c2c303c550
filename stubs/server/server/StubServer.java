/*
 * Stand-in for the three servers the app calls: the content API (GLRequest's base), the S3O account
 * server "Chinchilla" (s3o_endpoint_override) and Shopback (rebates_tiles_url in the settings).
 * It keeps accounts, tokens, devices, profiles, likes, redemptions, contest entries and service
 * metadata in memory, and serves the deals, articles, contests, merchants, roadblocks, regions,
 * interests and settings of a JSON data file (see sample-data.json beside it).
 * Start: java -cp <test class path> server.StubServer <data file> [port]   (default port 8765)
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves all three APIs from one handler on one port. Each exchange becomes a Req, which
 * normalises the path, splits it into segments, parses the query and body, and finds the caller by
 * the Authorization token. route then tries method and path patterns in turn, token-free calls
 * first, and answers with a JSON value, raw image bytes, or a Fail carrying an error status.
 * Parsing and routing run under this object's lock, one request at a time, over in-memory maps and
 * the loaded data file. Items are copied before per-user fields are added, except view counts,
 * which are written into the data itself.
 */
public class StubServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8765;

    private final JSONObject mData;
    private final HttpServer mHttp;
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1;

    private final Map<String, User> mUsers = new HashMap<>();      // by username
    private final Map<String, User> mTokens = new HashMap<>();     // by token key
    private final Map<String, User> mSocial = new HashMap<>();     // by "provider:token"
    private final Map<String, String> mSamsungByDevice = new HashMap<>(); // ANDROID_ID -> guid
    private final Map<String, JSONObject> mSamsungTokens = new HashMap<>(); // Samsung account token pool -> {login_id, user_id}
    private final Map<Long, JSONObject> mDevices = new HashMap<>();
    private final Map<Long, JSONObject> mMetas = new HashMap<>();
    private final List<Redemption> mRedemptions = new ArrayList<>();
    private final Map<String, JSONObject> mEntries = new HashMap<>(); // "contest:user"
    private final Map<String, byte[]> mFiles = new HashMap<>();       // uploaded images by path
    private final Set<String> mShopbackTokens = new HashSet<>();

    static class User {
        final JSONObject profile = new JSONObject();
        String password, token, provider, rebatesJoinedAt, rebatesId;
        boolean anonymous, verified = true;
        long joined = System.currentTimeMillis();
        final Set<String> likes = new LinkedHashSet<>();  // "privilege:1", "article:2"
        final Set<Long> interests = new LinkedHashSet<>();
        final Map<String, Integer> shares = new HashMap<>();
        final List<Long> devices = new ArrayList<>();
        final Map<String, Long> metas = new HashMap<>();  // product -> metadata id
        int pictures;
    }

    static class Redemption {
        long id, deal, started, ttl, verifiedAt;
        String rid, code;
        User user;
        boolean verified;
    }

    /** A non-2xx answer with a JSON body. */
    static class Fail extends Exception {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One exchange: normalized path, query, body, caller and location. */
    class Req {
        final HttpExchange ex;
        final String method, path;
        final String[] seg;
        final Map<String, String> query;
        final byte[] body;
        User user;
        double[] loc;
        int status = 200;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            seg = path.split("/");
            query = form(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                body = out.toByteArray();
            }
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Token ")) user = mTokens.get(auth.substring(6).trim());
            loc = geo(header("X-Geolocation"));
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean is(String m, String regex) {
            return method.equals(m) && path.matches(regex);
        }

        long id(int i) {
            return Long.parseLong(seg[i]);
        }

        JSONObject json() throws JSONException {
            Object v = jsonValue();
            return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
        }

        Object jsonValue() throws JSONException {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : new JSONTokener(s).nextValue();
        }

        /** The query value, or null when absent or the text "null" the client sends for none. */
        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        String base() {
            return "http://" + header("Host");
        }
    }

    public StubServer(int port, String dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        // Bound to the loopback address only, so unlike the servers it stands for, only clients on
        // this machine reach it, and only over plain HTTP.
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        // Accounts the data file brings. Registered users are verified; these unless flagged "verified": false.
        JSONArray accounts = mData.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            User u = newUser(a.getString("username"), null);
            u.password = a.getString("password");
            u.verified = a.optBoolean("verified", true);
            for (String k : new String[]{"email", "first_name", "last_name"}) u.profile.put(k, a.optString(k));
        }
    }

    public void start() {
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/server/sample-data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new StubServer(port, file).start();
        System.out.println("Serving " + file + " on http://127.0.0.1:" + port + "/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code;
        Object body;
        String type = "application/json; charset=utf-8";
        try {
            Req r;
            synchronized (this) {
                r = new Req(ex);
                try {
                    body = route(r);
                    code = r.status;
                } catch (Fail f) {
                    body = f.body;
                    code = f.code;
                }
            }
            // The content type follows where the bytes came from, not what they are: any upload is
            // labelled JPEG whatever was sent, and drawn images PNG.
            if (body instanceof byte[]) type = mFiles.containsKey(r.path) ? "image/jpeg" : "image/png";
        } catch (Exception e) {
            e.printStackTrace();
            body = o("detail", String.valueOf(e));
            code = 500;
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : String.valueOf(body == null ? new JSONObject() : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Req r) throws Exception {
        // Calls that need no token.
        if (r.is("GET", "img/.+")) return image(r);
        if (r.is("POST", "api/accounts/login")) return login(r);
        if (r.is("POST", "api/accounts/registration")) return register(r);
        if (r.is("POST", "api/accounts/registration/resend-email-verification|api/accounts/password/reset")) {
            // Both calls only check that some account uses the address; no e-mail is sent,
            // although the answer says one was.
            String email = r.json().optString("email");
            if (byEmail(email) == null) throw new Fail(400, o("email", a("No account uses this e-mail address.")));
            return o("detail", "E-mail sent to " + email + ".");
        }
        if (r.is("POST", "api/accounts/merge-samsung-account")) return mergeSamsung(r);
        if (r.is("POST", "api/accounts/(facebook|google|googlev3|samsung_account)")) return social(r);
        // The Samsung account server's part: the device's Samsung account app gets a token for its account.
        if (r.is("POST", "samsung-account/access-token")) {
            // Nothing is checked here: any login_id and user_id get a new random token, which
            // stays in the pool for the server's life, so socialKey accepts it every time.
            String token = hex(16);
            mSamsungTokens.put(token, o("login_id", r.json().optString("login_id"), "user_id", r.json().optString("user_id")));
            return o("access_token", token);
        }

        if (r.user == null) throw new Fail(401, o("error_code", 401, "detail", "Invalid token.", "message", "Invalid token."));
        User u = r.user;
        String[] s = r.seg;

        // Chinchilla
        if (r.is("POST", "api/accounts/add_email")) {
            String email = r.json().optString("email");
            User other = byEmail(email);
            if (email.isEmpty() || other != null && other != u) throw new Fail(400, o("email", a("This e-mail address can't be used.")));
            u.profile.put("email", email);
            return u.profile;
        }
        if (r.is("POST", "api/accounts/merge-user")) return mergeUser(r);
        if (r.is("POST", "api/accounts/[^/]+/connect")) {
            String key = socialKey(s[2], socialToken(r));
            if (mSocial.containsKey(key) && mSocial.get(key) != u) throw new Fail(409, o("detail", "Already connected to another account."));
            mSocial.put(key, u);
            return u.profile;
        }
        if (r.is("PUT", "api/devices")) return putDevice(r);
        if (r.is("GET", "api/devices")) {
            JSONArray list = new JSONArray();
            for (long id : u.devices) list.put(mDevices.get(id));
            return list;
        }
        if (r.is("GET", "api/users/me")) return u.profile;
        if (r.is("PUT", "api/users/me")) {
            JSONObject b = r.json();
            for (String k : keys(b)) if (!k.matches("id|username|public_id|email|profile_image")) u.profile.put(k, b.get(k));
            return u.profile;
        }
        if (r.is("POST", "api/users/me/image")) {
            // The upload is kept as sent, in memory, and served back under a .jpg name whatever
            // its format; its URL is built from the request's Host header.
            String file = "img/profile/" + u.profile.getLong("id") + "-" + (++u.pictures) + ".jpg";
            mFiles.put(file, r.body);
            u.profile.put("profile_image", r.base() + "/" + file);
            return u.profile;
        }
        if (r.path.startsWith("api/servicemetas")) return serviceMeta(r);

        // content API
        if (r.is("GET", "api/settings")) return settings(r);
        if (r.is("GET", "api/settings/region_info")) return o("items", mData.optJSONArray("regions"));
        if (r.is("GET", "api/privileges/(recommended|latest|trending|nearby|liked|redeemed)")) return dealList(r, s[2]);
        if (r.is("GET", "api/privileges/\\d+")) return deal(dealData(r.id(2)), r);
        if (r.is("GET", "api/privileges/\\d+/related_privilege")) return related(r, dealData(r.id(2)));
        if (r.is("POST", "api/privileges/\\d+/count_view")) {
            JSONObject d = dealData(r.id(2));
            d.put("view_count", d.optInt("view_count") + 1);
            return o("id", d.get("id"), "view_count", d.get("view_count"));
        }
        if (r.is("POST", "api/privileges/\\d+/redemptions")) return redeem(r, dealData(r.id(2)), "1".equals(r.q("start_redemption")));
        if (r.is("PUT", "api/privileges/\\d+/redemptions/[^/]+")) return verify(r, dealData(r.id(2)), s[4]);
        if (r.is("GET", "api/roadblocks")) {
            JSONArray items = new JSONArray();
            for (JSONObject b : list("roadblocks")) if (inState(b, r)) items.put(roadblock(b, r));
            return o("items", items);
        }
        if (r.path.equals("api/interests")) return interests(r);
        if (r.path.equals("api/likes") && (r.method.equals("POST") || r.method.equals("DELETE"))) return like(r);
        if (r.is("POST", "api/social_shares")) {
            Map<String, String> f = form(new String(r.body, StandardCharsets.UTF_8));
            String network = f.get("network_name");
            u.shares.put(network, u.shares.containsKey(network) ? u.shares.get(network) + 1 : 1);
            r.status = 201;
            return new JSONObject(f);
        }
        if (r.is("GET", "api/articles")) return articleList(r, false);
        if (r.is("GET", "api/articles/liked")) return articleList(r, true);
        if (r.is("GET", "api/articles/\\d+")) return article(need(find("articles", r.id(2))), r);
        if (r.is("GET", "api/contests/\\d+")) {
            JSONObject c = need(find("contests", r.id(2)));
            // An entrant gets the contest back inside a 409, as "message" (a JSON text).
            if (mEntries.containsKey(c.getLong("id") + ":" + u.profile.getLong("id"))) {
                throw new Fail(409, o("detail", "You have already entered this contest.", "message", c.toString()));
            }
            return copy(c);
        }
        if (r.is("POST", "api/contests/\\d+/contest_entries")) return enterContest(r, need(find("contests", r.id(2))));
        if (r.is("GET", "api/merchants/experience_store")) {
            for (JSONObject m : list("merchants")) if (m.optBoolean("experience_store")) return merchant(m, r);
            throw notFound();
        }
        if (r.is("GET", "api/merchants/\\d+")) return merchant(need(find("merchants", r.id(2))), r);
        if (r.is("GET", "api/statistics")) return statistics(r);
        if (r.is("GET", "api/rebates_join")) {
            // Joining needs nothing beyond this call; the rebates id is random hex, kept for later
            // calls.
            if (u.rebatesJoinedAt == null) {
                u.rebatesJoinedAt = iso(System.currentTimeMillis());
                u.rebatesId = hex(8);
            }
            return o("rebates_joined_at", u.rebatesJoinedAt, "rebates_id", u.rebatesId);
        }
        if (r.is("GET", "api/rebates_auth")) {
            if (u.rebatesJoinedAt == null) throw new Fail(403, o("detail", "Not joined to rebates."));
            JSONObject set = mData.getJSONObject("settings"), res = o("rebates_id", u.rebatesId);
            for (String k : new String[]{"rebates_country", "rebates_vendor_url", "rebates_tnc_url", "rebates_tiles_url"}) res.put(k, set.get(k));
            return res;
        }

        // Shopback
        if (r.is("GET", "samsung/oauth/access-token")) {
            // Any GET gets a token: no client credentials are asked for, and tokens never expire.
            String token = hex(16);
            mShopbackTokens.add(token);
            return o("token", token);
        }
        if (r.is("GET", "samsung/popular-stores")) {
            // Only checks that the oauth token was handed out here; the stores are the data file's
            // fixed list.
            if (!mShopbackTokens.contains(r.query.get("oauth"))) throw new Fail(401, o("error_code", 401, "detail", "Invalid oauth token."));
            return o("data", mData.optJSONArray("shopback_stores"));
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Req r) throws Exception {
        JSONObject b = r.json();
        User u = mUsers.get(b.optString("username"));
        if (u == null) throw new Fail(400, o("non_field_errors", a("Unable to log in with provided credentials.")));
        if (!u.password.equals(b.optString("password"))) throw new Fail(400, o("password", a("Incorrect password.")));
        if (!u.verified) throw new Fail(400, o("non_field_errors", a("E-mail is not verified.")));
        return o("key", token(u));
    }

    private Object register(Req r) throws Exception {
        JSONObject b = r.json();
        String name = b.optString("username"), password = b.optString("password");
        JSONObject errors = new JSONObject();
        if (name.isEmpty()) errors.put("username", a("This field is required."));
        if (password.isEmpty()) errors.put("password", a("This field is required."));
        if (errors.length() > 0) throw new Fail(400, errors);
        if (mUsers.containsKey(name)) throw new Fail(409, o("username", a("A user with that username already exists.")));
        User u = newUser(name, null);
        u.password = password;
        u.anonymous = b.optBoolean("is_anonymous_user");
        for (String k : new String[]{"email", "first_name", "last_name"}) u.profile.put(k, b.optString(k));
        r.status = 201;
        return o("username", name, "email", u.profile.get("email"));
    }

    private Object social(Req r) throws Exception {
        String provider = r.seg[2], token = socialToken(r), key = socialKey(provider, token);
        // The provider's token is never verified with the provider: for facebook, google and
        // googlev3 the token text itself is the account key, so a different token makes a
        // different account.
        User u = mSocial.get(key);
        if (u == null) {
            // A Samsung account whose e-mail address an account here uses has to be linked to it first (L4).
            String email = provider.equals("samsung_account") ? mSamsungTokens.get(token).optString("login_id") : "";
            if (byEmail(email) != null) throw new Fail(409, o("detail", "An account with this e-mail address exists."));
            u = newUser(provider + "_" + hex(6), provider);
            u.profile.put("email", email);
            mSocial.put(key, u);
        }
        // A Facebook account without an e-mail address first has to add one (L5) with this key.
        if (provider.equals("facebook") && u.profile.optString("email").isEmpty()) throw new Fail(403, o("key", token(u)));
        return o("key", token(u));
    }

    private String socialToken(Req r) throws Exception {
        JSONObject b = r.json();
        String field = b.has("id_token") ? "id_token" : "access_token", token = b.optString(field);
        if (token.isEmpty()) throw new Fail(400, o(field, a("This field is required.")));
        return token;
    }

    /** A social account by its token; a Samsung account token names its account while the pool holds it. */
    private String socialKey(String provider, String token) throws Exception {
        if (!provider.equals("samsung_account")) return provider + ":" + token;
        if (!mSamsungTokens.containsKey(token)) throw new Fail(400, o("detail", "Cannot find auth token from pool"));
        return provider + ":" + mSamsungTokens.get(token).getString("user_id");
    }

    private Object mergeSamsung(Req r) throws Exception {
        JSONObject b = r.json();
        String guid = b.optString("guid"), device = b.optString("device_id");
        // Any non-empty access_token is accepted; unlike socialKey, this call does not look it up
        // in the pool.
        if (b.optString("access_token").isEmpty()) throw new Fail(400, o("detail", "Cannot find auth token from pool"));
        if (guid.isEmpty()) throw new Fail(400, o("guid", a("This field is required.")));
        String previous = b.isNull("device_id") ? null : mSamsungByDevice.get(device); // no device id, nothing to compare
        User u = mSocial.get("samsung_account:" + guid);
        if (previous != null && !previous.equals(guid) && !"true".equals(b.optString("force_login"))) {
            User p = mSocial.get("samsung_account:" + previous);
            String email = p.profile.optString("email");
            throw new Fail(400, o("not_valid_samsung_account", a(email.isEmpty() ? p.profile.getString("username") : email)));
        }
        if (u == null) {
            u = newUser(guid, "samsung_account");
            mSocial.put("samsung_account:" + guid, u);
        }
        mSamsungByDevice.put(device, guid);
        return o("key", token(u));
    }

    private Object mergeUser(Req r) throws Exception {
        User old = mTokens.get(r.json().optString("merge_auth_token")), u = r.user;
        if (old == null) throw new Fail(400, o("merge_auth_token", a("Invalid token.")));
        if (old != u) {
            u.likes.addAll(old.likes);
            if (u.interests.isEmpty()) u.interests.addAll(old.interests);
            for (Map.Entry<String, Integer> e : old.shares.entrySet()) {
                u.shares.put(e.getKey(), e.getValue() + (u.shares.containsKey(e.getKey()) ? u.shares.get(e.getKey()) : 0));
            }
            for (Redemption x : mRedemptions) if (x.user == old) x.user = u;
            mTokens.remove(old.token);
            old.token = null;
        }
        return u.profile;
    }

    private User newUser(String username, String provider) throws JSONException {
        User u = new User();
        long id = mNextId++;
        u.provider = provider;
        u.profile.put("id", id).put("username", username).put("public_id", hex(16)).put("email", "");
        mUsers.put(username, u);
        return u;
    }

    private String token(User u) {
        // A user gets one token at first login and keeps it; nothing here expires it, and only
        // mergeUser drops one, that of the merged account.
        if (u.token == null) {
            u.token = hex(20);
            mTokens.put(u.token, u);
        }
        return u.token;
    }

    private User byEmail(String email) {
        for (User u : mUsers.values()) if (!email.isEmpty() && email.equalsIgnoreCase(u.profile.optString("email"))) return u;
        return null;
    }

    private Object putDevice(Req r) throws Exception {
        JSONObject b = r.json(), d = null;
        for (long id : r.user.devices) {
            JSONObject x = mDevices.get(id);
            if (b.has("device_id") && b.optString("device_id").equals(x.optString("device_id"))) d = x;
        }
        if (d == null) {
            d = o("id", mNextId++);
            mDevices.put(d.getLong("id"), d);
            r.user.devices.add(d.getLong("id"));
        }
        for (String k : keys(b)) if (!k.equals("id")) d.put(k, b.get(k));
        return d;
    }

    private Object serviceMeta(Req r) throws Exception {
        User u = r.user;
        String client = r.header("X-Client-Authorization"), product = client == null ? "" : client.replaceFirst("^Token ", "");
        Long id = u.metas.get(product);
        if (r.is("GET", "api/servicemetas/my-product")) {
            if (id == null) throw notFound();
            return mMetas.get(id);
        }
        if (r.is("POST", "api/servicemetas")) {
            product = r.json().optString("product", product);
            if (u.metas.containsKey(product)) throw new Fail(409, o("detail", "Metadata for this product exists."));
            r.status = 201;
            return newMeta(u, product);
        }
        if (r.is("PATCH", "api/servicemetas/[^/]+")) {
            JSONObject meta = r.seg[2].equals("mine") ? (id == null ? newMeta(u, product) : mMetas.get(id))
                    : r.seg[2].matches("\\d+") ? mMetas.get(r.id(2)) : null;
            if (meta == null || meta.getLong("user") != u.profile.getLong("id")) throw notFound();
            JSONObject b = r.json();
            String now = iso(System.currentTimeMillis());
            // Each field keeps its history: a write appends {value: timestamp}.
            for (String k : keys(b)) {
                if (k.matches("id|user|product")) continue;
                if (!meta.has(k)) meta.put(k, new JSONArray());
                meta.getJSONArray(k).put(o(String.valueOf(b.get(k)), now));
            }
            return meta;
        }
        throw notFound();
    }

    private JSONObject newMeta(User u, String product) throws JSONException {
        JSONObject meta = o("id", mNextId++, "product", product, "user", u.profile.getLong("id"));
        mMetas.put(meta.getLong("id"), meta);
        u.metas.put(product, meta.getLong("id"));
        return meta;
    }

    // ---------------------------------------------------------------- content

    private Object settings(Req r) throws Exception {
        User u = r.user;
        JSONObject s = copy(mData.getJSONObject("settings"));
        s.put("user", u.profile);
        if (u.rebatesJoinedAt != null) s.put("rebates_joined_at", u.rebatesJoinedAt).put("rebates_id", u.rebatesId);
        Headers h = r.ex.getResponseHeaders();
        JSONObject near = null;
        for (JSONObject region : list("regions")) {
            if (r.loc != null && (near == null || distance(r.loc, region) < distance(r.loc, near))) near = region;
        }
        // A region of another country brings that country's settings (country_settings).
        String country = near == null ? mData.optString("country_code") : near.optString("country_code", mData.optString("country_code"));
        JSONObject local = mData.has("country_settings") ? mData.getJSONObject("country_settings").optJSONObject(country) : null;
        for (String k : local == null ? new ArrayList<String>() : keys(local)) s.put(k, local.get(k));
        h.set("X-Detected-Country", country);
        if (near != null) {
            h.set("X-Detected-State", near.getString("name"));
            h.set("X-Detected-State-Code", near.getString("code"));
        }
        return s;
    }

    private Object dealList(Req r, String tab) throws Exception {
        final User u = r.user;
        final long now = now();
        List<JSONObject> deals = new ArrayList<>();
        final Map<Object, Double> rank = new HashMap<>();
        if (tab.equals("redeemed")) {
            List<Long> ids = new ArrayList<>();
            for (int i = mRedemptions.size() - 1; i >= 0; i--) {
                Redemption x = mRedemptions.get(i);
                if (x.user == u && x.verified && !ids.contains(x.deal)) ids.add(x.deal);
            }
            for (long id : ids) deals.add(find("deals", id));
        } else {
            final List<String> likeOrder = new ArrayList<>(u.likes); // oldest like first
            for (JSONObject d : list("deals")) {
                long id = d.getLong("id");
                if (!inState(d, r)) continue;
                if (tab.equals("liked")) {
                    // Newest like first.
                    if (u.likes.contains("privilege:" + id)) {
                        rank.put(id, (double) likeOrder.indexOf("privilege:" + id));
                        deals.add(d);
                    }
                    continue;
                }
                if (d.optLong("expiration") > 0 && d.getLong("expiration") < now) continue;
                double value;
                if (tab.equals("nearby")) {
                    value = -nearest(d, r.loc);
                    if (-value > mData.optDouble("nearby_radius_km")) continue;
                } else if (tab.equals("trending")) {
                    value = d.optInt("view_count") + likeCount("privilege:" + id) + used(id, null, now);
                } else if (tab.equals("recommended")) {
                    JSONArray tags = d.optJSONArray("interest_ids");
                    int match = 0;
                    for (int i = 0; tags != null && i < tags.length(); i++) if (u.interests.contains(tags.getLong(i))) match++;
                    value = match * 1e10 + d.getLong("publication");
                } else {
                    value = d.getLong("publication");
                }
                rank.put(id, value);
                deals.add(d);
            }
            Collections.sort(deals, (x, y) -> Double.compare(rank.get(y.optLong("id")), rank.get(x.optLong("id"))));
        }
        JSONArray items = new JSONArray();
        for (JSONObject d : deals) items.put(deal(d, r));
        return o("items", items, "liked_ids", likedIds(u, "privilege"));
    }

    private JSONObject deal(JSONObject d, Req r) throws Exception {
        JSONObject o = copy(d);
        long id = d.getLong("id");
        int used = used(id, null, now()), quota = d.optInt("redemption_quota");
        o.put("merchant", merchant(find("merchants", d.getLong("merchant_id")), r));
        o.put("liked", r.user.likes.contains("privilege:" + id));
        o.put("almost_fully_redeemed", quota > 0 && used * 5 >= quota * 4);
        o.put("redemption_rate", quota > 0 ? used * 100 / quota + "%" : "");
        return o;
    }

    private Object related(Req r, JSONObject deal) throws Exception {
        JSONArray mine = deal.optJSONArray("interest_ids");
        JSONObject best = null;
        int bestScore = -1;
        long now = now();
        for (JSONObject d : list("deals")) {
            if (d == deal || !inState(d, r) || d.optLong("expiration") > 0 && d.getLong("expiration") < now) continue;
            JSONArray tags = d.optJSONArray("interest_ids");
            int score = d.optLong("merchant_id") == deal.optLong("merchant_id") ? 1 : 0;
            for (int i = 0; tags != null && mine != null && i < tags.length(); i++) {
                for (int j = 0; j < mine.length(); j++) if (tags.getLong(i) == mine.getLong(j)) score += 2;
            }
            if (score > bestScore) {
                best = d;
                bestScore = score;
            }
        }
        JSONArray items = new JSONArray();
        if (best != null) items.put(deal(best, r));
        return o("items", items);
    }

    private JSONObject merchant(JSONObject m, Req r) throws Exception {
        JSONObject o = copy(m);
        JSONArray stores = o.optJSONArray("locations");
        for (int i = 0; r.loc != null && stores != null && i < stores.length(); i++) {
            JSONObject s = stores.getJSONObject(i);
            if (!s.isNull("lat")) s.put("distance_in_km", Math.round(distance(r.loc, s) * 100) / 100.0);
        }
        return o;
    }

    private Object redeem(Req r, JSONObject d, boolean start) throws Exception {
        long now = now(), id = d.getLong("id");
        Redemption active = null;
        int mine = 0;
        for (Redemption x : mRedemptions) {
            if (x.deal != id || x.user != r.user) continue;
            if (x.verified) mine++;
            else if (now < x.started + x.ttl) active = x;
        }
        int quota = d.optInt("redemption_quota"), limit = d.optInt("user_limit");
        String status = d.getLong("publication") > now ? "invalid"
                : d.optLong("expiration") > 0 && d.getLong("expiration") < now ? "expired"
                : active != null ? "refetched"
                : quota > 0 && used(id, null, now) >= quota ? "exhausted"
                : limit > 0 && mine >= limit ? "overlimit"
                : start ? "new" : "available";
        if (status.equals("new")) {
            active = new Redemption();
            active.id = mNextId++;
            active.rid = hex(8);
            active.deal = id;
            active.user = r.user;
            active.started = now;
            active.ttl = d.optLong("redemption_ttl");
            // Codes are random: 13 digits for barcodes, otherwise the prefix and six upper-case
            // hex digits.
            active.code = d.optBoolean("isbarcode") ? digits(13) : d.optString("code_prefix") + hex(3).toUpperCase();
            mRedemptions.add(active);
            r.status = 201;
        }
        if (active == null) {
            if (!status.equals("available")) throw new Fail(403, o("status", status));
            return o("status", status);
        }
        return o("id", active.id, "rid", active.rid, "code", active.code, "status", status,
                "ttl", active.started + active.ttl - now, "isbarcode", d.optBoolean("isbarcode"),
                "urlparams", d.optString("urlparams").replace("{code}", active.code));
    }

    private Object verify(Req r, JSONObject d, String rid) throws Exception {
        for (Redemption x : mRedemptions) {
            if (!x.rid.equals(rid) || x.deal != d.getLong("id") || x.user != r.user) continue;
            JSONObject res = o("id", x.id, "rid", x.rid, "code", x.code, "ttl", 0);
            if (x.verified) return res.put("status", "already_verified");
            // An online offer is confirmed by the app when its countdown ends, so only in-store
            // codes time out.
            if (d.optString("offer_url").isEmpty() && now() > x.started + x.ttl) throw new Fail(410, res.put("status", "timed_out"));
            x.verified = true;
            x.verifiedAt = now();
            return res.put("status", "ok");
        }
        throw new Fail(404, o("status", "not_found"));
    }

    /** Codes handed out for a deal that are verified or still running, optionally for one user. */
    private int used(long deal, User u, long now) {
        int n = 0;
        for (Redemption x : mRedemptions) {
            if (x.deal == deal && (u == null || x.user == u) && (x.verified || now < x.started + x.ttl)) n++;
        }
        return n;
    }

    private JSONObject roadblock(JSONObject b, Req r) throws Exception {
        JSONObject o = copy(b);
        if (b.has("privilege_id")) o.put("privilege", deal(dealData(b.getLong("privilege_id")), r));
        if (b.has("article_id")) o.put("article", article(need(find("articles", b.getLong("article_id"))), r));
        return o;
    }

    private Object articleList(Req r, boolean liked) throws Exception {
        List<JSONObject> articles = new ArrayList<>();
        for (JSONObject a : list("articles")) {
            if (liked ? r.user.likes.contains("article:" + a.getLong("id")) : a.getLong("publication") <= now()) articles.add(a);
        }
        Collections.sort(articles, (x, y) -> Long.compare(y.optLong("publication"), x.optLong("publication")));
        JSONArray items = new JSONArray();
        for (JSONObject a : articles) items.put(article(a, r));
        return o("items", items, "liked_ids", likedIds(r.user, "article"));
    }

    private JSONObject article(JSONObject a, Req r) throws Exception {
        JSONObject o = copy(a);
        o.put("liked", r.user.likes.contains("article:" + a.getLong("id")));
        JSONArray rec = a.optJSONArray("recommended_contents"), out = new JSONArray();
        for (int i = 0; rec != null && i < rec.length(); i++) {
            JSONObject c = copy(rec.getJSONObject(i));
            if (c.has("privilege_id")) c.put("item", deal(dealData(c.getLong("privilege_id")), r));
            out.put(c);
        }
        if (rec != null) o.put("recommended_contents", out);
        return o;
    }

    private Object interests(Req r) throws Exception {
        if (r.method.equals("POST")) {
            Object v = r.jsonValue();
            if (!(v instanceof JSONArray)) throw new Fail(400, o("detail", "Expected a list of interests."));
            JSONArray b = (JSONArray) v;
            r.user.interests.clear();
            for (int i = 0; i < b.length(); i++) {
                JSONObject it = b.getJSONObject(i);
                if (it.optBoolean("interested") && find("interests", it.getLong("id")) != null) r.user.interests.add(it.getLong("id"));
            }
        } else if (!r.method.equals("GET")) {
            throw notFound();
        }
        JSONArray items = new JSONArray();
        for (JSONObject i : list("interests")) items.put(copy(i).put("interested", r.user.interests.contains(i.getLong("id"))));
        return o("items", items);
    }

    private Object like(Req r) throws Exception {
        String type = r.q("item_type"), id = r.q("item_id");
        if (id == null || !id.matches("\\d+")) throw new Fail(400, o("item_id", a("A valid integer is required.")));
        need(find("privilege".equals(type) ? "deals" : "article".equals(type) ? "articles" : "", Long.parseLong(id)));
        boolean liked = r.method.equals("POST");
        if (liked) r.user.likes.add(type + ":" + id);
        else r.user.likes.remove(type + ":" + id);
        return o("item_id", Long.parseLong(id), "item_type", type, "liked", liked, "like_count", likeCount(type + ":" + id));
    }

    private Object enterContest(Req r, JSONObject contest) throws Exception {
        String key = contest.getLong("id") + ":" + r.user.profile.getLong("id");
        if (mEntries.containsKey(key)) throw new Fail(409, o("detail", "You have already entered this contest."));
        Map<String, byte[]> parts = multipart(r);
        byte[] photo = parts.get("contest_entry[submitted_photo]");
        String text = parts.containsKey("contest_entry[submitted_text]")
                ? new String(parts.get("contest_entry[submitted_text]"), StandardCharsets.UTF_8) : "";
        if (contest.optString("submission_type").equals("photo_upload") && photo == null) {
            throw new Fail(400, o("contest_entry[submitted_photo]", a("This field is required.")));
        }
        if (contest.optInt("character_limit") > 0 && text.length() > contest.optInt("character_limit")) {
            throw new Fail(400, o("contest_entry[submitted_text]", a("Longer than " + contest.optInt("character_limit") + " characters.")));
        }
        JSONObject entry = o("id", mNextId++, "contest_id", contest.getLong("id"), "submitted_text", text);
        if (parts.containsKey("contest_entry[email]")) entry.put("email", new String(parts.get("contest_entry[email]"), StandardCharsets.UTF_8));
        if (photo != null) {
            // Any bytes in the photo part are stored and later served as JPEG; they are not
            // checked to be an image.
            String file = "img/entries/" + entry.getLong("id") + ".jpg";
            mFiles.put(file, photo);
            entry.put("submitted_photo", r.base() + "/" + file);
        }
        mEntries.put(key, entry);
        r.status = 201;
        return entry;
    }

    private Object statistics(Req r) throws Exception {
        User u = r.user;
        JSONArray interests = new JSONArray(), devices = new JSONArray();
        for (long id : u.interests) interests.put(find("interests", id).getString("name"));
        for (long id : u.devices) devices.put(o("model", mDevices.get(id).opt("model")));
        Object lastRedeemed = "", lastSaved = "";
        int count = 0;
        for (Redemption x : mRedemptions) {
            if (x.user == u && x.verified) {
                count++;
                lastRedeemed = x.deal;
            }
        }
        for (String like : u.likes) if (like.startsWith("privilege:")) lastSaved = Long.parseLong(like.substring(10));
        JSONObject shares = new JSONObject();
        for (String n : new String[]{"instagram", "facebook", "twitter"}) shares.put(n, u.shares.containsKey(n) ? u.shares.get(n) : 0);
        String deviceId = r.header("X-Device-Id");
        JSONObject device = deviceId != null && deviceId.matches("\\d+") && u.devices.contains(Long.parseLong(deviceId))
                ? mDevices.get(Long.parseLong(deviceId)) : new JSONObject();
        JSONObject current = new JSONObject();
        for (String k : new String[]{"sim_mcc", "sim_mnc", "sim_network", "model"}) current.put(k, device.opt(k));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return o("joined_date", day.format(new Date(u.joined)), "interests", interests, "devices", devices,
                "last_privilege_redeemed_id", lastRedeemed, "last_privilege_saved_id", lastSaved,
                "count_of_lifetime_redemptions", count, "social_shares", shares, "current_device", current);
    }

    private Object image(Req r) throws Exception {
        if (mFiles.containsKey(r.path)) return mFiles.get(r.path);
        // Any other image is drawn: a small square in a colour taken from its path.
        int size = r.query.containsKey("size") ? Integer.parseInt(r.query.get("size")) : 64;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // The colour depends only on the path's hash, so a path always gets the same picture,
        // whatever it names; the size comes from the size query and defaults to 64 pixels.
        int rgb = Color.HSBtoRGB((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, (x + y) % 16 < 8 ? rgb : rgb & 0xdddddd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = mData.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private JSONObject find(String key, long id) throws JSONException {
        for (JSONObject o : list(key)) if (o.optLong("id") == id) return o;
        return null;
    }

    private JSONObject dealData(long id) throws Exception {
        return need(find("deals", id));
    }

    private static JSONObject need(JSONObject o) throws Fail {
        if (o == null) throw notFound();
        return o;
    }

    private static Fail notFound() {
        return new Fail(404, o("detail", "Not found."));
    }

    /** An item without state_codes is shown everywhere; otherwise only in the chosen state. */
    private static boolean inState(JSONObject item, Req r) throws JSONException {
        String state = r.q("state_code");
        JSONArray codes = item.optJSONArray("state_codes");
        if (state == null || codes == null) return true;
        for (int i = 0; i < codes.length(); i++) if (state.equals(codes.getString(i))) return true;
        return false;
    }

    private int likeCount(String item) {
        int n = 0;
        for (User u : mUsers.values()) if (u.likes.contains(item)) n++;
        return n;
    }

    private static JSONArray likedIds(User u, String type) {
        JSONArray ids = new JSONArray();
        for (String like : u.likes) if (like.startsWith(type + ":")) ids.put(Long.parseLong(like.substring(type.length() + 1)));
        return ids;
    }

    /** Distance in km from the location to the deal's nearest store with a position. */
    private double nearest(JSONObject deal, double[] loc) throws JSONException {
        double best = Double.MAX_VALUE;
        JSONObject m = find("merchants", deal.getLong("merchant_id"));
        JSONArray stores = m == null ? null : m.optJSONArray("locations");
        for (int i = 0; loc != null && stores != null && i < stores.length(); i++) {
            JSONObject s = stores.getJSONObject(i);
            if (!s.isNull("lat")) best = Math.min(best, distance(loc, s));
        }
        return best;
    }

    private static double distance(double[] loc, JSONObject p) throws JSONException {
        double lat1 = Math.toRadians(loc[0]), lat2 = Math.toRadians(p.getDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(p.getDouble("lng") - loc[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** "geo:1.352,103.82", or with a comma decimal separator "geo:1,352,103,82". */
    private static double[] geo(String header) {
        if (header == null || !header.startsWith("geo:")) return null;
        String[] p = header.substring(4).split(",");
        try {
            if (p.length == 2) return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
            if (p.length == 4) return new double[]{Double.parseDouble(p[0] + "." + p[1]), Double.parseDouble(p[2] + "." + p[3])};
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** Parses k=v&... pairs; a stray "/" key or a trailing "/" on a value is the client's path slash. */
    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), v.endsWith("/") ? v.substring(0, v.length() - 1) : v);
        }
        return out;
    }

    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = r.header("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) return parts;
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONArray a(Object... values) {
        JSONArray arr = new JSONArray();
        for (Object v : values) arr.put(v);
        return arr;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", mRandom.nextInt(256)));
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(mRandom.nextInt(10));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
