// Stand-in for the app's backend: the REST API (network/apis), the media host of uploaded files
// and the web portal pages (constants/Urls), in memory, for tests and local runs.
package com.weltevia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weltevia.stubs.chat.ChatAccounts;
import com.weltevia.stubs.chat.ChatComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's backend on the JDK HTTP server (127.0.0.1 only), all data in memory. The API is
 * served under /v1.1/ and /api/v1.1/ (BuildConfig.API_URL ends in /api/), uploaded files at their
 * relative path from the root (the media host), and any other GET path as a plain web page.
 * Paid state (subscriptions, broker status) is set only from Java.
 */
public class BackendServer {
    /**
     * AccessHelper's admin, the support contact (HomeActivity, ProfileViewActivity), the trade desk
     * (MarketTradeDetailsActivity) and the data desk (SettingsFragment's premium-profile requests).
     */
    private static final String ADMIN = "+6590000000", SUPPORT = "+6500000000", TRADE_DESK = "+15550100000", DATA_DESK = "+15550100003";
    private static final int DEFAULT_CHANNEL_ID = 112, PAGE_SIZE = 50;
    private static final Gson G = new Gson();
    private static final String[] CURRENCIES = {"INR", "SGD", "USD", "EUR", "GBP"};
    private static final double[] RATES = {9.4, 0.2, 0.145, 0.133, 0.112};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter POLL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    private int latestVersion = 47;
    private int nextId = 1;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> smsSent = new HashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> pageLog = new ArrayList<>(), feedback = new ArrayList<>();
    private final List<JsonObject> trades = new ArrayList<>(), drafts = new ArrayList<>();
    private final Set<String> tradeSubscriptions = new LinkedHashSet<>();
    private final Map<Integer, List<Price>> prices = new HashMap<>();
    private final List<Poll> polls = new ArrayList<>();
    private JsonArray industries, roles, regions, ports, products, sellers;

    /** A registered user. */
    private static class User {
        int id, industryId = -1, views;
        String phone, password, chatPassword, name, email, company, designation, description, image, referral;
        String unpaidAnswer = "NO_SUBSCRIPTION";
        boolean paid, broker, trusted, chatRegistered;
        JsonArray products = new JsonArray();
        List<Integer> ordering;
        final Set<String> devices = new LinkedHashSet<>(), contacts = new LinkedHashSet<>();
        final Set<Integer> deleted = new LinkedHashSet<>();
        List<String> pushIds;
    }

    /** A sign-up (userId 0) or password reset waiting for its SMS code. */
    private static class Pending {
        String phone, password, email, name, code;
        int userId;
    }

    /** A channel: its JSON and its followers. */
    private static class Channel {
        JsonObject info;
        final Set<Integer> followers = new LinkedHashSet<>();
    }

    /** A chat message (channel 0) or a channel message sent by user from. */
    private static class Msg {
        int id, from, to, channel, type;
        String body, packetId;
        long ts;
    }

    /** One day's prices of a product, in RMB per unit. */
    private static class Price {
        long day;
        double high, low, highFob, lowFob;
    }

    private static class Poll {
        int id;
        long updated, validUntil;
        final Map<Integer, String> options = new LinkedHashMap<>();
        final Map<Integer, Integer> answers = new HashMap<>();
    }

    /** A reply other than 200 with JSON or an empty body. */
    private static class Reply {
        final int status;
        final String type, location;
        final byte[] body;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    /** An error reply {"error_code": code}, or an empty one when code is null. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException {
        seed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            ChatComponent.start(server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on http://127.0.0.1:" + server.port() + "/ (API under /api/)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- for tests and the chat component ----

    /** The last code "sent by SMS" to this phone number, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** How many codes have been "sent by SMS" to this phone number. */
    public synchronized int smsCount(String phone) {
        return smsSent.getOrDefault(phone, 0);
    }

    /** Gives the user (by phone number) an active data subscription, or takes it away. */
    public synchronized void setPaid(String phone, boolean paid) {
        byPhone(phone).paid = paid;
    }

    /**
     * The error code that the price data answers while the user is unpaid: NO_SUBSCRIPTION (the
     * default), EXPIRED_SUBSCRIPTION, EXCEEDED_THE_CROSSING_CREDITS or INSUFFICIENT_CREDITS.
     */
    public synchronized void setUnpaidAnswer(String phone, String errorCode) {
        byPhone(phone).unpaidAnswer = errorCode;
    }

    public synchronized void setBroker(String phone, boolean broker) {
        byPhone(phone).broker = broker;
    }

    /** The id of the user with this phone number, or -1. */
    public synchronized int userId(String phone) {
        User u = byPhone(phone);
        return u == null ? -1 : u.id;
    }

    /** The android latest_version of /v1.1/versions; starts at 47, BuildConfig.VERSION_CODE. */
    public synchronized void setLatestVersion(int version) {
        latestVersion = version;
    }

    /** The baidu id, baidu channel id and FCM id last registered through PUT devices, or null. */
    public synchronized List<String> pushIds(String phone) {
        return byPhone(phone).pushIds;
    }

    /** The pages logged through /v1.1/analytics/pages, in order. */
    public synchronized List<String> pageLog() {
        return new ArrayList<>(pageLog);
    }

    /** The feedback messages received, in order. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<Integer> followersOf(int channelId) {
        Channel c = channels.get(channelId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.followers);
    }

    /** The bodies of the messages kept for a channel, oldest first. */
    public synchronized List<String> channelMessages(int channelId) {
        List<String> bodies = new ArrayList<>();
        for (Msg m : messages) {
            if (m.channel == channelId) bodies.add(m.body);
        }
        return bodies;
    }

    /**
     * Keeps a message sent to a channel for the history, the push lookup and the public feed.
     * body is the chat body {"MessageType":n,"Body":"..."}. Returns the message id.
     */
    public synchronized int recordChannelMessage(int channelId, int senderId, String body, long timestampSec, String packetId) {
        return record(senderId, 0, channelId, body, timestampSec, packetId);
    }

    /** Keeps a chat message between two users for the history and the push lookup; as above. */
    public synchronized int recordMessage(int fromId, int toId, String body, long timestampSec, String packetId) {
        return record(fromId, toId, 0, body, timestampSec, packetId);
    }

    private int record(int from, int to, int channel, String body, long ts, String packetId) {
        Msg m = new Msg();
        m.id = messages.size() + 1;
        m.from = from;
        m.to = to;
        m.channel = channel;
        m.ts = ts;
        m.packetId = packetId;
        try {
            JsonObject b = new JsonParser().parse(body).getAsJsonObject();
            m.type = b.get("MessageType").getAsInt();
            m.body = b.get("Body").isJsonPrimitive() ? b.get("Body").getAsString() : b.get("Body").toString();
        } catch (RuntimeException plainText) {
            m.type = 1;
            m.body = body;
        }
        messages.add(m);
        return m.id;
    }

    // ---- seed data ----

    private void seed() {
        long now = now();
        industries = arr("[{'id':1,'industry_name':'Metals'},{'id':2,'industry_name':'Plastics'},{'id':3,'industry_name':'Steel'}]");
        roles = arr("[{'id':1,'name':'Buyer'},{'id':2,'name':'Seller'},{'id':3,'name':'Trader'}]");
        regions = arr("[{'id':1,'name':'South East Asia'},{'id':2,'name':'Europe'},{'id':3,'name':'North America'}]");
        ports = arr("[{'name':'Shanghai','description':'China'},{'name':'Singapore','description':'Singapore'},"
                + "{'name':'Rotterdam','description':'Netherlands'},{'name':'Los Angeles','description':'United States'}]");
        products = arr("[{'id':2,'name':'Aluminium','name_cn':'\u94dd','unit':'RMB/kg','unit_cn':'\u5143/\u516c\u65a4','description':'A00 ingot','description_cn':'A00'},"
                + "{'id':3,'name':'Copper','name_cn':'\u94dc','unit':'RMB/kg','unit_cn':'\u5143/\u516c\u65a4','description':'Grade A cathode','description_cn':'A'},"
                + "{'id':5,'name':'Steel rebar','name_cn':'\u87ba\u7eb9\u94a2','unit':'RMB/t','unit_cn':'\u5143/\u5428','description':'HRB400 20mm','description_cn':'HRB400'}]");
        sellers = arr("[{'source_name':'alibaba','product_name':'Copper cathode','trade_term':'FOB','company_name':'Jiangxi Metals','price':6200.5,'country_name':'China','unit':'USD/MT','is_sponsored':true},"
                + "{'source_name':'weltevia','product_name':'Aluminium ingot','trade_term':'To Request','company_name':'Malay Alloys','price':0,'country_name':'Malaysia','unit':'USD/MT','is_sponsored':false},"
                + "{'source_name':'weltevia','product_name':'Steel rebar','trade_term':'CIF','company_name':'Pacific Steel','price':540,'country_name':'Vietnam','unit':'USD/MT','is_sponsored':false}]");
        double[] base = {14.2, 48.5, 3650};
        long today = now / 86400;
        for (int p = 1; p <= 3; p++) {
            // the ids are the first of DataPriceUploadActivity's, which maps a quote's k-th row to its k-th id
            int id = products.get(p - 1).getAsJsonObject().get("id").getAsInt();
            List<Price> list = new ArrayList<>();
            for (long day = today - 29; day <= today; day++) {
                Price price = new Price();
                price.day = day;
                // The seeded series are made up. Each product gets 30 days, today included, and
                // each day's mid value swings up to 3% around its base on a sine of the day
                // number. High and low sit 1% above and below that value, and the FOB pair is 0.15
                // of each.
                double v = base[p - 1] * (1 + 0.03 * Math.sin(day / 3.0 + p));
                price.high = round(v * 1.01);
                price.low = round(v * 0.99);
                price.highFob = round(price.high * 0.15);
                price.lowFob = round(price.low * 0.15);
                list.add(price);
            }
            prices.put(id, list);
        }
        addUser(ADMIN, "TradeHub Admin");
        addUser(SUPPORT, "TradeHub Support");
        addUser(TRADE_DESK, "Trade Desk").broker = true;
        addUser(DATA_DESK, "Data Desk");
        addChannel("{'id':112,'name':'Traders','company_id':7,'company_name':'TradeHub Markets','description':'Daily trades and market news','tags':['trades','metals']}");
        addChannel("{'id':113,'name':'Copper Watch','company_id':8,'company_name':'Red Metal Research','description':'Copper prices and analysis','tags':['copper']}");
        addChannel("{'id':114,'name':'Steel Daily','company_id':9,'company_name':'Pacific Steel','description':'Steel offers','tags':['steel']}");
        record(0, 0, DEFAULT_CHANNEL_ID, "{'MessageType':1,'Body':'Welcome to Traders'}", now - 3600, "seed-1");
        String[] trade = {
                "{'position':'sell','default_product':{'id':3,'name':'Copper'},'customer':{'company':'Jiangxi Metals'},'trade_terms':['FOB'],'pickup_gplace_names':['Shanghai'],"
                        + "'origin_countries':['CN'],'packaging_types':['Pallets'],'packaging_notes':['Dry storage'],'quantities':[{'min':10,'max':20,'unit':'MT'}],'region_ids':[1]}",
                "{'position':'buy','default_product':{'id':3,'name':'Copper'},'customer':{'company':'Rhein Cable'},'trade_terms':['CIF'],'pickup_gplace_names':['Rotterdam'],"
                        + "'origin_countries':['CL'],'packaging_types':['Bundles'],'packaging_notes':[],'quantities':[{'min':50,'max':50,'unit':'MT'}],'region_ids':[2]}",
                "{'position':'sell','default_product':{'id':5,'name':'Steel rebar'},'customer':{'company':'Pacific Steel'},'trade_terms':['FOB'],'pickup_gplace_names':['Singapore'],"
                        + "'origin_countries':['VN'],'packaging_types':['Bundles'],'packaging_notes':[],'quantities':[{'min':100,'max':500,'unit':'MT'}],'region_ids':[1,3]}"};
        for (int i = 0; i < trade.length; i++) {
            addTrade(G.fromJson(trade[i], JsonObject.class), DEFAULT_CHANNEL_ID, now - (40 - 10 * i) * 86400L);
        }
        Poll poll = new Poll();
        poll.id = 1;
        poll.updated = now;
        poll.validUntil = now + 7 * 86400;
        poll.options.put(1, "Yes");
        poll.options.put(2, "No");
        polls.add(poll);
    }

    private static JsonArray arr(String json) {
        return G.fromJson(json, JsonArray.class);
    }

    private User addUser(String phone, String name) {
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.name = name;
        u.password = "password";
        u.chatPassword = hex(8);
        u.referral = hex(3).toUpperCase();
        u.trusted = true;
        users.put(u.id, u);
        return u;
    }

    private void addChannel(String json) {
        Channel c = new Channel();
        c.info = G.fromJson(json, JsonObject.class);
        channels.put(c.info.get("id").getAsInt(), c);
    }

    /** Completes a trade (details as TradeDetails) with id, reference, status and times. */
    private void addTrade(JsonObject t, int channelId, long created) {
        int id = 31 + trades.size();
        t.addProperty("id", id);
        t.addProperty("reference_number", "TR-" + id);
        t.addProperty("current_status", "open");
        t.addProperty("is_published", true);
        t.addProperty("company_channel_id", channelId);
        t.addProperty("show_customer_company", !"false".equals(s(t, "show_customer_company")));
        t.addProperty("remarks", "");
        t.addProperty("created_ts", created);
        if (s(t, "valid_till_ts") == null) t.addProperty("valid_till_ts", now() + 30 * 86400);
        if (t.get("shipment_date_tss") == null) t.add("shipment_date_tss", G.toJsonTree(new long[]{now() + 45 * 86400}));
        trades.add(t);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Object result;
        try {
            result = route(ex);
        } catch (Fail f) {
            result = new Reply(f.status, "application/json", f.getMessage() == null ? null : bytes(obj("error_code", f.getMessage())), null);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Reply(500, "application/json", bytes(obj("error_code", "SERVER_ERROR")), null);
        }
        Reply r = result instanceof Reply ? (Reply) result
                : new Reply(200, "application/json; charset=UTF-8", result == null ? null : bytes((JsonElement) result), null);
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, r.body == null || r.body.length == 0 ? -1 : r.body.length);
        if (r.body != null && r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static byte[] bytes(JsonElement json) {
        return G.toJson(json).getBytes(UTF_8);
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/api/")) path = path.substring(4);
        Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = read(ex.getRequestBody(), Integer.MAX_VALUE);
        if (!path.startsWith("/v1.1/")) {
            synchronized (this) {
                return web(ex.getRequestMethod(), path, q);
            }
        }
        // the route key: method and path with each number as #, e.g. "GET channels/#"
        StringBuilder key = new StringBuilder(ex.getRequestMethod()).append(' ');
        List<Integer> n = new ArrayList<>();
        for (String segment : path.substring(6).split("/")) {
            if (key.charAt(key.length() - 1) != ' ') key.append('/');
            if (segment.matches("\\d{1,9}")) {
                n.add(Integer.parseInt(segment));
                key.append('#');
            } else {
                key.append(segment);
            }
        }
        if (key.toString().equals("GET extract")) return extract(param(q, "url"));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonElement json = type != null && type.contains("json") && body.length > 0 ? new JsonParser().parse(new String(body, UTF_8)) : null;
        JsonObject b = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
        synchronized (this) {
            User me = token == null ? null : users.get(tokens.get(token));
            String k = key.toString();
            if (me == null && !k.contains(" access/") && !k.equals("GET versions")) throw new Fail(401, "INVALID_TOKEN");
            return api(k, n, q, b, me, token, type, body, ex.getRequestHeaders().getFirst("Host"));
        }
    }

    private Object api(String key, List<Integer> n, Map<String, List<String>> q, JsonObject b, User me, String token,
                       String contentType, byte[] body, String host) {
        switch (key) {
            case "GET versions":
                return obj("android", obj("latest_version", latestVersion));

            // -- access --
            case "GET access/phone_numbers":
                if (byPhone(param(q, "phone_number")) == null) throw new Fail(404, "USER_NONEXISTS");
                return null;
            case "POST access/register": {
                if (byPhone(s(b, "phone_number")) != null) throw new Fail(409, "USER_EXISTS");
                Pending p = new Pending();
                p.phone = s(b, "phone_number");
                p.password = s(b, "password");
                p.email = s(b, "email");
                p.name = s(b, "full_name");
                return startPending(p);
            }
            case "POST access/resend_otp": {
                Pending p = pending(s(b, "id"));
                p.code = sms(p.phone);
                return obj("data", obj("id", s(b, "id")));
            }
            case "POST access/verify": {
                Pending p = pending(s(b, "id"));
                if (p.userId != 0 || !p.code.equals(s(b, "verification_code"))) throw new Fail(400, "INVALID_VERIFICATION_CODE");
                if (byPhone(p.phone) != null) throw new Fail(409, "USER_EXISTS");
                pending.remove(s(b, "id"));
                User u = addUser(p.phone, p.name);
                u.password = p.password;
                u.email = p.email;
                u.trusted = false;
                channels.get(DEFAULT_CHANNEL_ID).followers.add(u.id);
                return login(u, b);
            }
            case "POST access/login": {
                User u = byPhone(s(b, "phone_number"));
                if (u == null || !u.password.equals(s(b, "password"))) throw new Fail(401, "INVALID_CREDENTIALS");
                return login(u, b);
            }
            case "POST access/forgot_password": {
                User u = byPhone(s(b, "phone_number"));
                if (u == null) throw new Fail(404, "USER_NONEXISTS");
                Pending p = new Pending();
                p.phone = u.phone;
                p.userId = u.id;
                return startPending(p);
            }
            case "POST access/reset_password": {
                Pending p = pending(s(b, "id"));
                if (p.userId == 0 || !p.code.equals(s(b, "verification_code"))) throw new Fail(400, "INVALID_VERIFICATION_CODE");
                pending.remove(s(b, "id"));
                users.get(p.userId).password = s(b, "password");
                return null;
            }
            case "POST access/logout":
                if (me != null) {
                    tokens.remove(token);
                    me.devices.remove(s(b, "device_id"));
                }
                return null;

            // -- profiles, users, contacts, devices --
            case "GET profiles/me":
                return obj("user", json(me));
            case "GET profiles/#": {
                User u = user(n.get(0));
                if ("true".equals(param(q, "track_view")) && u != me) u.views++;
                return obj("user", json(u));
            }
            case "GET users/#":
                return obj("user", json(user(n.get(0))));
            case "POST profiles/bulk": {
                JsonObject map = new JsonObject();
                for (JsonElement id : list(b, "user_ids")) {
                    User u = users.get(id.getAsInt());
                    if (u != null) map.add(String.valueOf(u.id), json(u));
                }
                return obj("profiles", map);
            }
            case "GET industries":
                return obj("data", industries);
            case "GET roles":
                return obj("data", roles);
            case "PUT profiles/me":
            case "PATCH profiles/me":
                if (b.has("full_name")) me.name = s(b, "full_name");
                if (b.has("email")) me.email = s(b, "email");
                if (b.has("company")) me.company = s(b, "company");
                if (b.has("designation")) me.designation = s(b, "designation");
                if (b.has("description")) me.description = s(b, "description");
                if (b.has("profile_image_url")) me.image = s(b, "profile_image_url");
                if (b.has("industry_id")) me.industryId = b.get("industry_id").getAsInt();
                return null;
            case "PUT profiles/me/preference_products": {
                JsonArray list = new JsonArray();
                for (JsonElement e : list(b, "preference_products")) {
                    JsonObject p = e.getAsJsonObject();
                    JsonArray tradeRoles = new JsonArray();
                    for (JsonElement role : list(p, "trade_roles")) {
                        JsonObject r = byId(roles, role.getAsInt());
                        if (r != null) tradeRoles.add(r);
                    }
                    list.add(obj("product_name", s(p, "product_name"), "product_id", p.get("product_id"), "trade_roles", tradeRoles));
                }
                me.products = list;
                return json(me);
            }
            case "POST contacts/sync":
                for (JsonElement phone : list(b, "phone_numbers")) me.contacts.add(phone.getAsString());
                return null;
            case "GET contacts": {
                Set<User> contacts = new LinkedHashSet<>(connections(me));
                for (String staff : new String[]{ADMIN, SUPPORT, TRADE_DESK, DATA_DESK}) contacts.add(byPhone(staff));
                contacts.remove(me);
                JsonArray list = new JsonArray();
                for (User u : contacts) list.add(json(u));
                return obj("users", list);
            }
            case "GET contacts/deleted":
                return obj("user_ids", admin(me).deleted);
            case "POST contacts/deleted":
            case "POST contacts/restored":
                admin(me);
                for (JsonElement id : list(b, "user_ids")) {
                    if (key.endsWith("deleted")) me.deleted.add(id.getAsInt());
                    else me.deleted.remove(id.getAsInt());
                }
                return null;
            case "PUT devices":
                me.devices.add(s(b, "device_id"));
                me.pushIds = Arrays.asList(s(b, "baidu_id"), s(b, "baidu_channel_id"), s(b, "fcm_id"));
                return obj("success", true);
            case "POST analytics/pages":
                pageLog.add(s(b, "page"));
                return null;
            case "POST feedback":
                feedback.add(s(b, "message"));
                return new JsonObject();
            case "GET referral_code":
                return obj("link", "http://" + host + "/r/" + me.referral);

            // -- channels --
            case "GET channels/followed":
            case "GET channels": {
                JsonArray list = new JsonArray();
                for (Channel c : channels.values()) {
                    if (key.equals("GET channels") || c.followers.contains(me.id)) list.add(json(c, me));
                }
                return obj("data", list);
            }
            case "GET channels/#": {
                Channel c = channel(n.get(0));
                if (!c.followers.contains(me.id)) throw new Fail(403, "NOT_FOLLOWING");
                return json(c, me);
            }
            case "POST channels/#/follow":
                channel(n.get(0)).followers.add(me.id);
                return null;
            case "DELETE channels/#/follow":
                channel(n.get(0)).followers.remove(me.id);
                return null;
            case "GET companies/#/channels/#/feed": {
                Channel c = channel(n.get(1));
                if (c.info.get("company_id").getAsInt() != n.get(0)) throw new Fail(404, "NOT_FOUND");
                JsonArray feed = new JsonArray();
                for (Msg m : messages) {
                    if (m.channel == n.get(1)) {
                        feed.add(obj("body", obj("MessageType", m.type, "Body", m.body), "timestamp", m.ts, "company_channel_id", m.channel));
                    }
                }
                return obj("messages", feed);
            }

            // -- trades, ports --
            case "GET trades": {
                String product = lower(param(q, "product"));
                List<String> positions = q.get("positions"), regionIds = q.get("region_ids");
                int perPage = Integer.parseInt(param(q, "per_page", "100")), skip = (Integer.parseInt(param(q, "page", "1")) - 1) * perPage;
                JsonArray items = new JsonArray();
                int total = 0;
                for (JsonObject t : trades) {
                    if (!matches(productName(t), product)) continue;
                    if (positions != null && !positions.contains(t.get("position").getAsString())) continue;
                    if (regionIds != null && !inRegions(t, regionIds)) continue;
                    if (total++ >= skip && items.size() < perPage) {
                        JsonObject item = t.deepCopy();
                        item.add("packaging", first(t, "packaging_types"));
                        item.add("origin", first(t, "origin_countries"));
                        item.add("port", first(t, "pickup_gplace_names"));
                        item.add("trade_term", first(t, "trade_terms"));
                        items.add(item);
                    }
                }
                return obj("total", total, "items", items);
            }
            case "GET trades/#":
                return trade(n.get(0));
            case "GET trade_regions":
                return regions;
            case "POST channels/#/trades": {
                channel(n.get(0));
                JsonObject o = b.getAsJsonObject("option");
                String name = s(o.getAsJsonObject("preference_product"), "name");
                JsonObject product = null;
                for (JsonElement p : products) {
                    if (s(p.getAsJsonObject(), "name").equalsIgnoreCase(name)) product = p.getAsJsonObject();
                }
                JsonObject customer = b.getAsJsonObject("customer");
                double quantity;
                try {
                    quantity = Double.parseDouble(s(o, "quantity_value"));
                } catch (RuntimeException e) {
                    throw new Fail(400, "INVALID_QUANTITY");
                }
                JsonObject t = obj("position", s(b, "position"),
                        "default_product", obj("id", product == null ? 0 : product.get("id").getAsInt(), "name", name),
                        "customer", obj("company", s(customer, "company")), "show_customer_company", b.get("show_customer_company"),
                        "trade_terms", listOf(o, "trade_term"), "pickup_gplace_names", listOf(o, "pickup_gplace_name"),
                        "origin_countries", listOf(o, "origin_country"), "packaging_types", listOf(o, "packaging_type"),
                        "packaging_notes", listOf(o, "packaging_note"), "shipment_date_tss", listOf(o, "shipment_date_ts"),
                        "valid_till_ts", o.get("valid_till_ts"), "region_ids", list(o, "region_ids"),
                        "quantities", G.toJsonTree(new Object[]{obj("min", quantity, "max", quantity, "unit", o.get("quantity_unit"))}));
                addTrade(t, n.get(0), now());
                // a trade on a channel joins its poster to it, as a subscription does
                channel(n.get(0)).followers.add(me.id);
                return null;
            }
            case "POST channels/#/trade_subscriptions": {
                channel(n.get(0));
                trade(Integer.parseInt(param(params(new String(body, UTF_8)), "trade_id")));
                tradeSubscriptions.add(me.id + ":" + param(params(new String(body, UTF_8)), "trade_id"));
                channel(n.get(0)).followers.add(me.id);
                return null;
            }
            case "GET ports":
                return obj("ports", search(ports, param(q, "search"), "name"));

            // -- products, prices, exchange rates --
            case "GET products":
                return obj("products", search(products, param(q, "search"), "name", "name_cn"));
            case "GET products/subscribed": {
                if (!me.paid) throw new Fail(403, me.unpaidAnswer);
                JsonArray list = new JsonArray();
                for (JsonElement p : products) {
                    JsonObject product = p.getAsJsonObject().deepCopy();
                    product.add("prices", obj("stats", stats(prices.get(product.get("id").getAsInt()))));
                    list.add(product);
                }
                return obj("products", list);
            }
            case "GET products/#/prices": {
                if (!me.paid) throw new Fail(403, me.unpaidAnswer);
                List<Price> series = prices.get(n.get(0));
                if (series == null) throw new Fail(404, "NOT_FOUND");
                long since = Long.parseLong(param(q, "since", "0"));
                JsonArray list = new JsonArray();
                for (Price p : series) {
                    if ((p.day + 1) * 86400 > since) {
                        list.add(obj("id", n.get(0) * 100000 + p.day % 100000, "date", ISO.format(Instant.ofEpochSecond(p.day * 86400)),
                                "value", round((p.high + p.low) / 2), "value_fob", round((p.highFob + p.lowFob) / 2),
                                "high", p.high, "high_fob", p.highFob, "low", p.low, "low_fob", p.lowFob));
                    }
                }
                return obj("prices", list);
            }
            case "GET market/sellers":
                return obj("sellers", search(sellers, param(q, "product"), "product_name"));
            case "GET market/recent_activities": {
                String product = lower(param(q, "product"));
                Map<String, JsonObject> months = new LinkedHashMap<>();
                for (int i = trades.size() - 1; i >= 0; i--) {
                    JsonObject t = trades.get(i);
                    if (!matches(productName(t), product)) continue;
                    if (!t.get("position").getAsString().equals(param(q, "position"))) continue;
                    String month = MONTH.format(Instant.ofEpochSecond(t.get("created_ts").getAsLong()));
                    JsonObject a = months.get(month);
                    if (a == null) months.put(month, a = obj("month", month, "enquiry_count", 0, "quantity", 0.0));
                    a.addProperty("enquiry_count", a.get("enquiry_count").getAsInt() + 1);
                    for (JsonElement qty : list(t, "quantities")) {
                        a.addProperty("quantity", a.get("quantity").getAsDouble() + qty.getAsJsonObject().get("max").getAsDouble());
                    }
                }
                return obj("recent_activities", months.values());
            }
            case "GET products/ordering": {
                List<Integer> ordering = me.ordering;
                if (ordering == null) {
                    ordering = new ArrayList<>();
                    for (JsonElement p : products) ordering.add(p.getAsJsonObject().get("id").getAsInt());
                }
                return obj("ordering", ordering);
            }
            case "PUT products/ordering":
                me.ordering = new ArrayList<>();
                for (JsonElement id : list(b, "ordering")) me.ordering.add(id.getAsInt());
                return b;
            case "GET exchange_rates": {
                JsonObject rates = new JsonObject();
                for (int i = 0; i < CURRENCIES.length; i++) rates.addProperty(CURRENCIES[i], rate(i, now() / 86400));
                return obj("rates", rates);
            }
            case "GET exchange_rates/historical": {
                JsonObject rates = new JsonObject();
                for (int i = 0; i <= CURRENCIES.length; i++) {
                    JsonObject days = new JsonObject();
                    for (long day = Math.floorDiv(Long.parseLong(param(q, "since", "0")), 86400); day <= now() / 86400; day++) {
                        days.addProperty(LocalDate.ofEpochDay(day).toString(), i < CURRENCIES.length ? rate(i, day) : 1.0);
                    }
                    rates.add(i < CURRENCIES.length ? CURRENCIES[i] : "RMB", days);
                }
                return obj("rates", rates);
            }
            case "POST admin/products/descriptions":
                dataAdmin(me);
                for (JsonElement e : list(b, "products")) {
                    JsonObject d = e.getAsJsonObject();
                    JsonObject product = byId(products, d.get("product_id").getAsInt());
                    if (product != null) product.addProperty("description", s(d, "description"));
                }
                return null;
            case "POST admin/prices/exworks":
            case "POST admin/prices/fob":
                dataAdmin(me);
                for (JsonElement e : list(b, "prices")) {
                    JsonObject d = e.getAsJsonObject();
                    Price p = today(d.get("product_id").getAsInt());
                    if (key.endsWith("fob")) {
                        p.highFob = d.get("high_fob").getAsDouble();
                        p.lowFob = d.get("low_fob").getAsDouble();
                    } else {
                        p.high = d.get("high").getAsDouble();
                        p.low = d.get("low").getAsDouble();
                    }
                }
                return null;

            // -- drafts, uploads --
            case "POST drafts": {
                JsonObject draft = obj("id", drafts.size() + 1, "body", s(b, "body"), "created_at", ISO.format(Instant.now()), "user", me.id);
                drafts.add(draft);
                return obj("data", obj("id", draft.get("id")));
            }
            case "GET drafts": {
                JsonArray list = new JsonArray();
                for (JsonObject d : drafts) {
                    if (d.get("user").getAsInt() == me.id) list.add(obj("id", d.get("id"), "body", d.get("body"), "created_at", d.get("created_at")));
                }
                return obj("data", list);
            }
            case "POST images":
            case "POST files": {
                String[] name = new String[1];
                byte[] data = filePart(contentType, body, name);
                if (data == null) throw new Fail(400, "NO_FILE");
                String path;
                if (key.equals("POST files")) {
                    if (data.length > 10 << 20) throw new Fail(413, "FILE_TOO_LARGE");
                    path = "files/" + hex(8) + ".pdf";
                } else {
                    String type = param(q, "type");
                    if (!"message".equals(type) && !"profile".equals(type)) throw new Fail(400, "INVALID_TYPE");
                    path = type + "/" + hex(8) + (name[0].matches(".*\\.\\w{1,5}") ? name[0].substring(name[0].lastIndexOf('.')).toLowerCase() : ".jpg");
                }
                files.put(path, data);
                return obj("data", obj("url", path));
            }

            // -- messages, polls --
            case "GET messages": {
                List<String> categories = q.get("categories"), types = q.get("types");
                long min = Long.parseLong(param(q, "min_timestamp", "0")), max = Long.parseLong(param(q, "max_timestamp", "0"));
                List<JsonObject> found = new ArrayList<>();
                for (Msg m : messages) {
                    if (visible(m, me) && m.ts >= min && (max <= 0 || m.ts <= max)
                            && (categories == null || categories.contains(m.channel > 0 ? "channel_message" : "message"))
                            && (types == null || types.contains(String.valueOf(m.type)))) {
                        found.add(obj("id", m.id, "from_id", String.valueOf(m.from), "to_id", m.channel > 0 ? null : String.valueOf(m.to),
                                "company_channel_id", m.channel, "direction_to_channel", m.channel > 0 && m.from == me.id ? 1 : 0,
                                "follower_id", m.channel > 0 ? me.id : 0, "table_name", m.channel > 0 ? "channel_message" : "message",
                                "timestamp_in_seconds", m.ts, "type", m.type, "body", m.body, "packet_id", m.packetId));
                    }
                }
                int from = Math.min(Integer.parseInt(param(q, "from", "0")), found.size());
                return obj("messages", found.subList(from, Math.min(from + PAGE_SIZE, found.size())), "summary", obj("total", found.size()));
            }
            case "GET messages/chat/#":
            case "GET messages/channel/#": {
                Msg m = n.get(0) >= 1 && n.get(0) <= messages.size() ? messages.get(n.get(0) - 1) : null;
                if (m == null || !visible(m, me) || (m.channel > 0) != key.contains("channel")) throw new Fail(404, "NOT_FOUND");
                return obj("category", m.channel > 0 ? "channel" : "chat", "type", m.type, "body", m.body, "timestamp", m.ts,
                        "packet_id", m.packetId, "from_id", String.valueOf(m.from), "to_id", m.channel > 0 ? null : String.valueOf(m.to),
                        "company_channel_id", m.channel, "direction_to_channel", m.channel > 0 && m.from == me.id ? 1 : 0);
            }
            case "POST polls/options/#/answer":
                for (Poll p : polls) {
                    if (p.options.containsKey(n.get(0))) {
                        p.answers.put(me.id, n.get(0));
                        p.updated = now();
                        return null;
                    }
                }
                throw new Fail(404, "NOT_FOUND");
            case "GET polls/#/results":
                for (Poll p : polls) {
                    if (p.id == n.get(0)) {
                        JsonArray options = new JsonArray();
                        for (Map.Entry<Integer, String> o : p.options.entrySet()) {
                            int count = 0;
                            for (int answer : p.answers.values()) if (answer == o.getKey()) count++;
                            options.add(obj("option", o.getValue(), "ratio", p.answers.isEmpty() ? 0 : round(100.0 * count / p.answers.size())));
                        }
                        return obj("poll", obj("updated_at", POLL_DATE.format(Instant.ofEpochSecond(p.updated)),
                                "valid_until", POLL_DATE.format(Instant.ofEpochSecond(p.validUntil)), "options", options));
                    }
                }
                throw new Fail(404, "NOT_FOUND");
            default:
                throw new Fail(404, "NOT_FOUND");
        }
    }

    // ---- access ----

    private JsonObject startPending(Pending p) {
        String id = "reg-" + hex(6);
        p.code = sms(p.phone);
        pending.put(id, p);
        return obj("data", obj("id", id));
    }

    private Pending pending(String id) {
        Pending p = pending.get(id);
        if (p == null) throw new Fail(404, "INVALID_REGISTRATION");
        return p;
    }

    /** Makes a code and "sends" it: the log line stands in for the SMS gateway. */
    private String sms(String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone, code);
        smsSent.merge(phone, 1, Integer::sum);
        System.out.println("SMS to " + phone + ": code " + code);
        return code;
    }

    /** The login/verify reply with a new token; the device counts as registered for push when push ids came. */
    private JsonObject login(User u, JsonObject b) {
        if (!u.chatRegistered) {
            ChatAccounts.register(String.valueOf(u.id), u.chatPassword);
            u.chatRegistered = true;
        }
        if (s(b, "device_id") != null && (s(b, "fcm_id") != null || s(b, "baidu_id") != null)) u.devices.add(s(b, "device_id"));
        String token = hex(16);
        tokens.put(token, u.id);
        return obj("data", obj("token", token, "username", u.phone, "password", u.chatPassword, "user", json(u)));
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "USER_NONEXISTS");
        return u;
    }

    /** The price-data editors: the admin and the phones SettingsFragment shows DataPricesActivity to. */
    private static void dataAdmin(User me) {
        if (!me.phone.equals("+15550100001") && !me.phone.equals(DATA_DESK)) admin(me);
    }

    private static User admin(User me) {
        if (!me.phone.equals(ADMIN)) throw new Fail(403, "NOT_ADMIN");
        return me;
    }

    /** Registered users among the numbers the user synced. */
    private List<User> connections(User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && me.contacts.contains(u.phone)) list.add(u);
        }
        return list;
    }

    private JsonObject json(User u) {
        return obj("id", u.id, "phone_number", u.phone, "full_name", u.name, "email", u.email, "company", u.company,
                "is_broker", u.broker, "trusted_trader", u.trusted, "designation", u.designation, "description", u.description,
                "trade_roles", G.toJson(u.products), "profile_image_url", u.image, "industry_id", u.industryId,
                "industry", byId(industries, u.industryId), "profile_views", obj("count", u.views),
                "counts", obj("count", connections(u).size()), "preference_products", u.products, "devices", u.devices);
    }

    // ---- channels, trades, prices ----

    private Channel channel(int id) {
        Channel c = channels.get(id);
        if (c == null) throw new Fail(404, "NOT_FOUND");
        return c;
    }

    private static JsonObject json(Channel c, User me) {
        JsonObject o = c.info.deepCopy();
        o.addProperty("am_i_following", c.followers.contains(me.id));
        return o;
    }

    /** Chat messages of the user, and the messages of the channels the user follows or wrote to. */
    private boolean visible(Msg m, User me) {
        return m.from == me.id || (m.channel > 0 ? followersOf(m.channel).contains(me.id) : m.to == me.id);
    }

    private JsonObject trade(int id) {
        for (JsonObject t : trades) {
            if (t.get("id").getAsInt() == id) return t;
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private static String productName(JsonObject trade) {
        return s(trade.getAsJsonObject("default_product"), "name");
    }

    private static boolean inRegions(JsonObject trade, List<String> regionIds) {
        for (JsonElement id : list(trade, "region_ids")) {
            if (regionIds.contains(id.getAsString())) return true;
        }
        return false;
    }

    /** The price entry of today for an admin upload, added (from the last one) when missing. */
    private Price today(int productId) {
        List<Price> series = prices.get(productId);
        if (series == null) throw new Fail(404, "NOT_FOUND");
        Price last = series.get(series.size() - 1);
        if (last.day == now() / 86400) return last;
        Price p = new Price();
        p.day = now() / 86400;
        p.high = last.high;
        p.low = last.low;
        p.highFob = last.highFob;
        p.lowFob = last.lowFob;
        series.add(p);
        return p;
    }

    private static JsonObject stats(List<Price> series) {
        Price latest = series.get(series.size() - 1), previous = series.get(series.size() - 2);
        double today = (latest.high + latest.low) / 2, yesterday = (previous.high + previous.low) / 2;
        double todayFob = (latest.highFob + latest.lowFob) / 2, yesterdayFob = (previous.highFob + previous.lowFob) / 2;
        return obj("change", round((today - yesterday) / yesterday * 100), "change_fob", round((todayFob - yesterdayFob) / yesterdayFob * 100),
                "latest_high", latest.high, "latest_high_fob", latest.highFob, "latest_low", latest.low, "latest_low_fob", latest.lowFob,
                "today_average", round(today), "today_average_fob", round(todayFob),
                "yesterday_average", round(yesterday), "yesterday_average_fob", round(yesterdayFob),
                "latest_date", LocalDate.ofEpochDay(latest.day).toString(), "yesterday_date", LocalDate.ofEpochDay(previous.day).toString());
    }

    /** Units of currency i per RMB on a day. */
    private static double rate(int i, long day) {
        // The rates are made up, not market data. Each one moves up to 0.5% either side of its
        // RATES entry on a sine of the day number and is rounded to four decimals, so the same day
        // always gives the same rate.
        return Math.round(RATES[i] * (1 + 0.005 * Math.sin(day * 0.7 + i)) * 10000) / 10000.0;
    }

    // ---- web pages, files, link preview ----

    /**
     * Uploaded files at their path; otherwise a plain page titled after the path. A channel page
     * (/channels/{id}?token=...) shows a follow form, or the kenko://channels/unfollow/{id} link
     * that ChannelViewActivity and HomeActivity handle; /data and /credits show the subscription.
     */
    private Reply web(String method, String path, Map<String, List<String>> q) {
        byte[] file = files.get(path.substring(1));
        if (file != null) {
            String type = path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "image/jpeg";
            return new Reply(200, type, file, null);
        }
        User me = users.get(tokens.get(param(q, "token")));
        String[] segments = path.split("/");
        Channel channel = segments.length >= 3 && segments[1].equals("channels") && segments[2].matches("\\d{1,9}")
                ? channel(Integer.parseInt(segments[2])) : null;
        if (method.equals("POST") && channel != null && me != null && path.endsWith("/follow")) {
            channel.followers.add(me.id);
            return new Reply(303, null, null, "/channels/" + segments[2] + "?token=" + enc(param(q, "token")));
        }
        if (!method.equals("GET")) throw new Fail(405, null);
        String title = segments.length == 0 ? "TradeHub" : segments[segments.length - 1];
        title = title.isEmpty() ? title : Character.toUpperCase(title.charAt(0)) + title.substring(1);
        String content = "";
        if (channel != null) {
            title = channel.info.get("name").getAsString();
            content = "<p>" + esc(channel.info.get("description").getAsString()) + "</p>";
            if (me != null && channel.followers.contains(me.id)) {
                content += "<p><a href=\"kenko://channels/unfollow/" + segments[2] + "\">Unfollow</a></p>";
            } else if (me != null) {
                content += "<form method=\"post\" action=\"/channels/" + segments[2] + "/follow?token=" + enc(param(q, "token"))
                        + "\"><button type=\"submit\">Follow</button></form>";
            }
        } else if (me != null && (path.equals("/data") || path.equals("/credits"))) {
            content = "<p>" + (me.paid ? "Subscription active" : "No active subscription") + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(UTF_8), null);
    }

    /** The part named "file" of a multipart body, with its file name in name[0]. */
    private static byte[] filePart(String contentType, byte[] body, String[] name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            name[0] = m.find() ? m.group(1) : "";
            return part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
        }
        return null;
    }

    /** Title, description and image of a page, from its title and meta tags. */
    private static JsonObject extract(String url) throws IOException {
        if (url == null) throw new Fail(400, "NO_URL");
        String html;
        URL page;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            html = new String(read(c.getInputStream(), 1 << 20), UTF_8);
            page = c.getURL();
        } catch (IOException | ClassCastException e) {
            throw new Fail(502, "FETCH_FAILED");
        }
        Map<String, String> meta = new HashMap<>();
        Matcher tag = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (tag.find()) {
            Map<String, String> a = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group());
            while (attr.find()) a.put(attr.group(1).toLowerCase(), attr.group(3) != null ? attr.group(3) : attr.group(4));
            String key = a.containsKey("property") ? a.get("property") : a.get("name");
            if (key != null && a.containsKey("content")) meta.putIfAbsent(key.toLowerCase(), unescape(a.get("content")));
        }
        Matcher title = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        String image = meta.get("og:image");
        return obj("title", title.find() ? unescape(title.group(1).trim()) : meta.get("og:title"),
                "description", meta.containsKey("og:description") ? meta.get("og:description") : meta.get("description"),
                "thumbnail_url", image == null ? null : new URL(page, image).toString());
    }

    // ---- small helpers ----

    /** A JSON object from keys and values; null values are left out when written. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], G.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.get(key) != null && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** [value] of a key, or [] when it is absent. */
    private static JsonArray listOf(JsonObject o, String key) {
        JsonArray a = new JsonArray();
        if (o.get(key) != null && !o.get(key).isJsonNull()) a.add(o.get(key));
        return a;
    }

    private static JsonElement first(JsonObject o, String key) {
        return list(o, key).size() > 0 ? list(o, key).get(0) : null;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The items whose fields contain the text (any case); all of them for no text. */
    private static JsonArray search(JsonArray items, String text, String... fields) {
        JsonArray found = new JsonArray();
        for (JsonElement e : items) {
            for (String field : fields) {
                if (matches(s(e.getAsJsonObject(), field), lower(text))) {
                    found.add(e);
                    break;
                }
            }
        }
        return found;
    }

    /** Whether the value contains the lower-case text; true for no text. */
    private static boolean matches(String value, String text) {
        return text == null || value != null && value.toLowerCase().contains(text);
    }

    private static String lower(String s) {
        return s == null || s.isEmpty() ? null : s.toLowerCase();
    }

    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.computeIfAbsent(dec(pair.substring(0, eq)), k -> new ArrayList<>()).add(dec(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String param(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static String param(Map<String, List<String>> q, String name, String fallback) {
        return q.containsKey(name) ? q.get(name).get(0) : fallback;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; out.size() < limit && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
