/* Stand-in for the shop's API server and the Synapse server, which can't be had here (see the class comment). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the shop's server (the JSON/HTML API that the app calls at "http://" + R.string.domain,
 * and over https for sign-in, searches, deals, campaigns and the operation-log upload) and for the Synapse server
 * (https://api.production.example, the side-menu service list, notifications and events).
 * <p>
 * One program on com.sun.net.httpserver: http on port 80 and https on port 443 (PKCS12 keystore
 * target/tls/keystore.p12 made by the build) serve the same handler. At start it reads its data from
 * stubs/server/data/ and the API paths from the app's string resources (src/main/res/values/*.xml),
 * both relative to the project directory. It works
 * on that data: category tree and path, deal types, favourites per signed-in session, related goods
 * (XCS) around an item, simple detail, item info, listing search, promotions and keyword promotions,
 * ranking, version, campaigns, the operation-log upload, sign-in over the user list, the Synapse
 * service list, notifications and events, and plain one-colour PNG images for every /img/ path.
 * Dates in the data are hours or days relative to the server's start.
 * <p>
 * items.json fields: id, categ (category id), title, shop, shop_id, price, usual (list price), point
 * (point rate %), rvavg, rvnum, pop30 (popularity), deal (deals made), sff (free shipping), ship_fee,
 * ct, rvcf (review campaign), st2 (T, IC or SKEY), deals (deal types), images (count), stock (kind
 * normal, request, reservation or sku; an sku stock's option values count from value_from, default 0)
 * and timesale (start_hours, end_hours, sale price).
 * <p>
 * Tests and the start call {@link #start()}; {@link #reset()} clears the switches and what was received.
 */
public class StubServer {

    /** Every shop API answers the maintenance page. */
    public static volatile boolean maintenance;

    /** Every request is answered with status 500 and no body (a server error). */
    public static volatile boolean failing;

    /** Every request is dropped without an answer (a network error). */
    public static volatile boolean offline;

    /** The app_version that the version check answers; 0 means no update. */
    public static volatile int appVersion;

    /** The next this many logins answer COMM0007, as for a stale token. */
    public static volatile int staleLogins;

    /** Logins answer a page for the web view (template.type webview), as for a step the app leaves to it. */
    public static volatile boolean webviewLogins;

    /** Items per page of the listing search. */
    public static volatile int pageSize = 20;

    /** Categories in the related-goods answer (at most the 13 top categories with items); 0 means up to 7. */
    public static volatile int relatedCategories;

    /** Items in the Synapse service list answer (the first ones of the data); 0 means all. */
    public static volatile int synapseServices;

    /** Each operation-log upload received: its "json" form field, parsed. */
    public static final List<JSONObject> operationLogs = new CopyOnWriteArrayList<>();

    /** Each Synapse event batch received, parsed. */
    public static final List<JSONObject> synapseEvents = new CopyOnWriteArrayList<>();

    /** The favourites added, by login id. */
    public static final Map<String, Set<Integer>> favorites = new ConcurrentHashMap<>();

    /** The raw query (still encoded; "" when none) of the last request, by path. */
    public static final Map<String, String> queries = new ConcurrentHashMap<>();

    /** The names of the API paths in the app's strings. */
    static final String[] PATHS = {"category_url", "deal_api_url", "favorites_url", "goods_search_url",
            "goods_simple_detail_search_url", "iteminfo_url", "listing_search_url", "login_request_url",
            "login_api_url", "logout_api_url", "operation_log_upload_url", "promotion_url",
            "keyword_promotion_url", "ranking_download_url", "version_url", "campaign_download_url"};

    /** Listing sort keys (sort1) and the item field each orders by. */
    static final Map<String, String> SORTS = Map.of("ppop30", "pop30", "pdeal", "deal", "price", "price",
            "bprate", "point", "rvavg", "rvavg", "rvnum", "rvnum");

    /** Image size by the first path part after /img/. */
    static final Map<String, int[]> SIZES = Map.of("item", new int[] {300, 300}, "pop", new int[] {200, 200},
            "thumb", new int[] {100, 100}, "category", new int[] {60, 60}, "icon", new int[] {48, 16},
            "star", new int[] {70, 14}, "banner", new int[] {320, 100}, "synapse", new int[] {48, 48});

    static final String DATA = "stubs/server/data/";
    static final Charset SJIS = Charset.forName("Shift_JIS");
    static final String SESSION = "SESSION";
    static final String[] USER_COOKIES = {"P_USERSTATUS", "A_NOCH", "A_USERSTATUS"};

    private static StubServer running;
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    final long born = new Date().getTime();
    final JSONObject shop = read("shop.json");
    final JSONObject promotions = read("promotions.json");
    final JSONObject synapse = read("synapse.json");
    final JSONArray tops = read("categories.json").getJSONArray("categories");
    final Map<Integer, JSONObject> categories = new HashMap<>();
    final Map<Integer, Integer> parents = new HashMap<>();
    final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    final Map<String, String> strings = new HashMap<>();
    final Map<String, Pattern> routes = new LinkedHashMap<>();
    final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /**
     * Starts the server once; later calls return the running one.
     */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return running;
    }

    /**
     * Turns the switches back to normal and forgets what was received, the sessions and tokens.
     */
    public static void reset() {
        maintenance = false;
        failing = false;
        offline = false;
        appVersion = 0;
        staleLogins = 0;
        webviewLogins = false;
        pageSize = 20;
        relatedCategories = 0;
        synapseServices = 0;
        operationLogs.clear();
        synapseEvents.clear();
        favorites.clear();
        queries.clear();
        sessions.clear();
        tokens.clear();
    }

    StubServer() throws Exception {
        index(tops, null);
        JSONArray list = read("items.json").getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            items.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
        readRoutes();

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        var pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
        }
        // A server's dispatcher thread takes the daemon state of the thread that starts it: a daemon
        // thread starts them, so a test JVM can end while they run.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    static JSONObject read(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(DATA + name, e);
        }
    }

    void index(JSONArray list, Integer parent) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            categories.put(c.getInt("categ_id"), c);
            parents.put(c.getInt("categ_id"), parent);
            index(c.optJSONArray("sub_categories"), c.getInt("categ_id"));
        }
    }

    /** Each API path template becomes a pattern: its placeholder is group 1; the client may add a query. */
    void readRoutes() throws Exception {
        File[] files = new File("src/main/res/values").listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                strings.put(e.getAttribute("name"), e.getTextContent().trim());
            }
        }
        for (String path : PATHS) {
            String[] parts = strings.get(path).split("%(?:1\\$)?[sd]", -1);
            StringBuilder re = new StringBuilder(Pattern.quote(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                re.append("([^&/?]*)").append(Pattern.quote(parts[i]));
            }
            routes.put(path, Pattern.compile(re + "(?:[?&].*)?"));
        }
    }

    SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/keystore.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // -------------------------------------------------
    // requests and answers
    // -------------------------------------------------

    /** One request: its query (decoded as Shift_JIS, as the app encodes it), cookies and own base URL. */
    static class Req {
        final HttpExchange ex;
        final Map<String, String> query;
        final Map<String, String> cookies = new HashMap<>();
        final String base;
        String arg;

        Req(HttpExchange ex) {
            this.ex = ex;
            query = form(ex.getRequestURI().getRawQuery(), SJIS);
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : header.split(";")) {
                    int at = cookie.indexOf('=');
                    if (at > 0) {
                        cookies.put(cookie.substring(0, at).trim(), cookie.substring(at + 1).trim());
                    }
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null ? "localhost" : host);
        }

        Map<String, String> body() throws IOException {
            return form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
        }

        String user() {
            String session = cookies.get(SESSION);
            return session == null ? null : sessions.get(session);
        }
    }

    static Map<String, String> form(String raw, Charset charset) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            map.put(decode(at < 0 ? pair : pair.substring(0, at), charset),
                    at < 0 ? "" : decode(pair.substring(at + 1), charset));
        }
        return map;
    }

    /**
     * Percent-decoding over the whole byte string: a Shift_JIS pair may end in a plain ASCII byte (計 is
     * "%8Cv"), which URLDecoder would decode on its own.
     */
    static String decode(String s, Charset charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), charset);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void json(Req r, int status, Object json) throws IOException {
        send(r.ex, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void html(Req r, int status, String metas, String text) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">" + metas + "</head><body><p>" + text
                + "</p></body></html>\n";
        send(r.ex, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String meta(String name, String content) {
        return "<meta name=\"" + name + "\" content=\"" + content + "\">";
    }

    /** The error page the app reads the error id from. */
    static void error(Req r, int status, String errorId) throws IOException {
        html(r, status, meta("message.error.id", errorId), "エラー " + errorId);
    }

    /** A removal carries a past expiry in the Netscape form that the app's httpclient reads. */
    static void cookie(Req r, String name, String value, boolean remove) {
        r.ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/"
                + (remove ? "; Expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0" : ""));
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            String target = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
            queries.put(path, uri.getRawQuery() == null ? "" : uri.getRawQuery());
            if (offline) {
                return;
            }
            if (failing) {
                ex.sendResponseHeaders(500, -1);
                return;
            }
            Req r = new Req(ex);
            if (path.startsWith("/img/")) {
                send(ex, 200, "application/octet-stream", images.computeIfAbsent(path, StubServer::png));
                return;
            }
            if (path.startsWith("/api/kddi/")) {
                synapse(r, path);
                return;
            }
            for (Map.Entry<String, Pattern> route : routes.entrySet()) {
                Matcher m = route.getValue().matcher(target);
                if (m.matches()) {
                    r.arg = m.groupCount() > 0 ? decode(m.group(1), SJIS) : null;
                    if (maintenance) {
                        html(r, 200, meta("template.type", "maintenance"), "ただいまメンテナンス中です。");
                    } else {
                        shop(route.getKey(), r);
                    }
                    return;
                }
            }
            html(r, 404, "", "ページが見つかりません。");
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    void shop(String route, Req r) throws Exception {
        switch (route) {
        case "category_url": category(r); break;
        case "deal_api_url": json(r, 200, new JSONObject().put("deal_info", shop.getJSONArray("deal_info"))); break;
        case "favorites_url": favorite(r); break;
        case "goods_search_url": related(r); break;
        case "goods_simple_detail_search_url": simpleDetail(r); break;
        case "iteminfo_url": itemInfo(r); break;
        case "listing_search_url": listing(r); break;
        case "login_request_url": loginRequest(r); break;
        case "login_api_url": login(r); break;
        case "logout_api_url": logout(r); break;
        case "operation_log_upload_url": operationLog(r); break;
        case "promotion_url": json(r, 200, promotion(r, r.arg)); break;
        case "keyword_promotion_url": keywordPromotion(r); break;
        case "ranking_download_url": ranking(r); break;
        case "version_url":
            json(r, 200, new JSONObject().put("app_version", appVersion).put("message", shop.getString("version_message")));
            break;
        case "campaign_download_url": campaigns(r); break;
        default: html(r, 404, "", route);
        }
    }

    // -------------------------------------------------
    // categories
    // -------------------------------------------------

    static JSONArray subs(JSONArray list) throws Exception {
        JSONArray subs = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            subs.put(new JSONObject().put("categ_id", c.getInt("categ_id")).put("categ_name", c.getString("categ_name"))
                    .put("categ_icon", c.getString("categ_icon")));
        }
        return subs;
    }

    /** The category and every category below it. */
    Set<Integer> below(int categId) {
        Set<Integer> set = new HashSet<>();
        for (Integer id : categories.keySet()) {
            for (Integer c = id; c != null; c = parents.get(c)) {
                if (c == categId) {
                    set.add(id);
                }
            }
        }
        return set;
    }

    int topOf(int categId) {
        int top = categId;
        while (parents.get(top) != null) {
            top = parents.get(top);
        }
        return top;
    }

    void category(Req r) throws Exception {
        if (r.arg.isEmpty()) {
            json(r, 200, new JSONObject().put("sub_categories", subs(tops)));
            return;
        }
        JSONObject c = categories.get(toInt(r.arg));
        if (c == null) {
            error(r, 404, "CATE1001");
            return;
        }
        List<Object> path = new ArrayList<>();
        for (Integer id = c.getInt("categ_id"); id != null; id = parents.get(id)) {
            path.add(0, new JSONObject().put("categ_id", id).put("categ_name", categories.get(id).getString("categ_name")));
        }
        json(r, 200, new JSONObject().put("sub_categories", subs(c.optJSONArray("sub_categories")))
                .put("category_path", new JSONArray(path)));
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // -------------------------------------------------
    // items
    // -------------------------------------------------

    Date hoursAfterStart(double hours) {
        return new Date(born + (long) (hours * 3600000));
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** "RS" before the time sale, "OP" during it, "CL" after it, "" for an item without one. */
    String saleState(JSONObject item) {
        JSONObject sale = item.optJSONObject("timesale");
        Date now = new Date();
        return sale == null ? ""
                : now.before(hoursAfterStart(sale.optDouble("start_hours"))) ? "RS"
                : now.before(hoursAfterStart(sale.optDouble("end_hours"))) ? "OP" : "CL";
    }

    long currentPrice(JSONObject item) {
        return "OP".equals(saleState(item)) ? item.optJSONObject("timesale").optLong("price") : item.optLong("price");
    }

    String usualPrice(JSONObject item) {
        return "OP".equals(saleState(item)) ? yen(item.optLong("price")) : item.has("usual") ? yen(item.optLong("usual")) : "";
    }

    static String yen(long amount) {
        return String.format("%,d円", amount);
    }

    static String imagePath(String kind, int id, int n) {
        return "/img/" + kind + "/" + id + "_" + n + ".png";
    }

    static JSONObject icon(Req r, String path, int width, int height) throws Exception {
        return new JSONObject().put("url", r.base + path).put("width", width).put("height", height);
    }

    JSONArray statusIcons(Req r, JSONObject item) throws Exception {
        JSONArray icons = new JSONArray();
        if (item.optBoolean("sff")) {
            icons.put(icon(r, "/img/icon/sff.png", 48, 16));
        }
        if ("OP".equals(saleState(item))) {
            icons.put(icon(r, "/img/icon/timesale.png", 48, 16));
        }
        if (item.optBoolean("ct")) {
            icons.put(icon(r, "/img/icon/ct.png", 48, 16));
        }
        return icons;
    }

    static JSONArray dealIcons(Req r, JSONObject item) throws Exception {
        JSONArray icons = new JSONArray();
        JSONArray deals = item.getJSONArray("deals");
        for (int i = 0; i < deals.length(); i++) {
            icons.put(icon(r, "/img/icon/deal_" + deals.getString(i) + ".png", 48, 16));
        }
        return icons;
    }

    /** Review average, count and star icon; empty strings and no icon when the item has no review. */
    static JSONObject review(Req r, JSONObject item) throws Exception {
        boolean any = item.optInt("rvnum") > 0;
        JSONObject review = new JSONObject().put("rvavg", any ? String.format("%.1f", item.optDouble("rvavg")) : "")
                .put("rvnum", any ? "(" + item.optInt("rvnum") + "件)" : "");
        return any ? review.put("rvstar_icon", icon(r, "/img/star/" + Math.round(item.optDouble("rvavg") * 2) + ".png", 70, 14))
                : review;
    }

    JSONObject prices(JSONObject o, JSONObject item) throws Exception {
        long price = currentPrice(item);
        return o.put("current_price", yen(price)).put("usual_price", usualPrice(item))
                .put("bp_value", price * item.optInt("point") / 100 + "ポイント").put("bp_rate", "(" + item.optInt("point") + "%)")
                .put("mg_value", price / 200 + "マイル");
    }

    JSONObject listingItem(Req r, JSONObject item) throws Exception {
        int id = item.getInt("id");
        JSONObject o = new JSONObject().put("seq_exhibit_id", id).put("image_url", r.base + imagePath("thumb", id, 1))
                .put("item_title", item.getString("title")).put("status_icons", statusIcons(r, item))
                .put("deal_type_icons", dealIcons(r, item)).put("shop_name", item.getString("shop"));
        JSONObject review = review(r, item);
        for (String key : new String[] {"rvavg", "rvnum", "rvstar_icon"}) {
            o.putOpt(key, review.opt(key));
        }
        return prices(o, item);
    }

    JSONObject stockInfo(JSONObject item) throws Exception {
        JSONObject stock = item.getJSONObject("stock");
        String kind = stock.getString("kind");
        int remain = stock.optInt("remain");
        JSONObject o = new JSONObject().put("request_flg", String.valueOf(kind.equals("request")))
                .put("sku_show_flg", String.valueOf(kind.equals("sku")));
        if (kind.equals("sku")) {
            JSONObject sku = new JSONObject().put("seq_sku_id", stock.getString("seq_sku_id"));
            JSONArray remains = stock.getJSONArray("remain");
            JSONArray value = new JSONArray();
            JSONArray state = new JSONArray();
            remain = 0;
            for (int x = 0; x < remains.length(); x++) {
                JSONArray values = new JSONArray();
                JSONArray states = new JSONArray();
                for (int y = 0; y < remains.getJSONArray(x).length(); y++) {
                    int n = remains.getJSONArray(x).getInt(y);
                    values.put(new JSONArray().put(n));
                    states.put(n == 0 ? "在庫なし" : n <= 3 ? "残りわずか" : "在庫あり");
                    remain += n;
                }
                value.put(values);
                state.put(states);
            }
            for (int axis = 0; axis < 2; axis++) {
                if (stock.has("name_" + axis)) {
                    JSONArray names = stock.getJSONArray("select_" + axis);
                    JSONArray select = new JSONArray();
                    for (int i = 0; i < names.length(); i++) {
                        select.put(new JSONObject().put("value", i + stock.optInt("value_from")).put("name", names.getString(i)));
                    }
                    sku.put("name_" + axis, stock.getString("name_" + axis)).put("sku_select_" + axis, select);
                }
            }
            o.put("sku_option_info", sku.put("value", value).put("state", state));
        }
        String text = kind.equals("normal") || kind.equals("reservation")
                ? (remain == 0 ? "完売" : remain <= 5 ? "残り" + remain + "点" : "") : "";
        return o.put("remain_num", remain).put("remain_num_string", text);
    }

    void itemInfo(Req r) throws Exception {
        JSONObject item = items.get(toInt(r.arg));
        if (item == null) {
            error(r, 404, "ITEM1001");
            return;
        }
        int id = item.getInt("id");
        JSONArray images = new JSONArray();
        for (int n = 1; n <= item.getInt("images"); n++) {
            images.put(new JSONObject().put("image", r.base + imagePath("item", id, n))
                    .put("thum", r.base + imagePath("thumb", id, n)).put("pop", r.base + imagePath("pop", id, n)));
        }
        JSONObject sale = item.optJSONObject("timesale");
        String minute = "yyyy/MM/dd HH:mm";
        JSONObject o = new JSONObject().put("shop_name", item.getString("shop")).put("exhibit_id", id)
                .put("exhibiter_id", item.getInt("shop_id")).put("image_url", images).put("item_title", item.getString("title"))
                .put("timesale_info", new JSONObject().put("timesale_st", saleState(item))
                        .put("timesale_start_date", sale == null ? "" : format(minute, hoursAfterStart(sale.getDouble("start_hours"))))
                        .put("timesale_end_date", sale == null ? "" : format(minute, hoursAfterStart(sale.getDouble("end_hours")))))
                .put("review_info", review(r, item).put("irv_campaign_flg", String.valueOf(item.optBoolean("rvcf"))))
                .put("icons", statusIcons(r, item)).put("deal_type_icons", dealIcons(r, item))
                .put("stock_info", stockInfo(item)).put("social_list", new JSONArray())
                .put("ship_fee_string", item.optBoolean("sff") ? "送料無料" : yen(item.optLong("ship_fee")));
        JSONObject stock = item.getJSONObject("stock");
        if (stock.getString("kind").equals("reservation")) {
            o.put("reservation_info", new JSONObject()
                    .put("sales_start_date", format("yyyy/MM/dd", hoursAfterStart(24 * stock.getDouble("sales_start_days"))))
                    .put("tran_date", format("yyyy/MM/dd", hoursAfterStart(24 * stock.getDouble("tran_days")))));
        }
        json(r, 200, new JSONObject().put("itemsInfo", prices(o, item)));
    }

    void simpleDetail(Req r) throws Exception {
        JSONObject item = items.get(toInt(r.query.get("exhibit_id")));
        if (item == null) {
            error(r, 404, "ITEM1001");
            return;
        }
        int id = item.getInt("id");
        JSONArray images = new JSONArray();
        for (int n = 1; n <= item.getInt("images"); n++) {
            images.put(r.base + imagePath("item", id, n));
        }
        json(r, 200, new JSONObject().put("itemInfo", new JSONObject().put("itemId", id)
                .put("itemPrice", yen(currentPrice(item))).put("itemUrl", r.base + strings.getOrDefault("item_url", "/item/") + id)
                .put("itemTitle", item.getString("title")).put("imageUrl", images)));
    }

    /** Top categories that have items, in the data's order. */
    List<Integer> topsWithItems() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < tops.length(); i++) {
            int top = tops.optJSONObject(i).optInt("categ_id");
            if (items.values().stream().anyMatch(item -> topOf(item.optInt("categ")) == top)) {
                list.add(top);
            }
        }
        return list;
    }

    /**
     * Related goods: the key item's top category first (categOrder 1), then the other top categories
     * with items, nearest in the top-category order first (or the categories the request names), up to
     * 7 categories of up to 9 items each; the key item itself is left out.
     */
    void related(Req r) throws Exception {
        JSONObject key = items.get(toInt(r.query.get("item_id")));
        if (key == null) {
            error(r, 404, "ITEM1001");
            return;
        }
        List<Integer> cats = new ArrayList<>();
        if (r.query.get("category_id") != null) {
            for (String id : r.query.get("category_id").split(",")) {
                cats.add(toInt(id.trim()));
            }
        } else {
            int keyTop = topOf(key.getInt("categ"));
            List<Integer> all = topsWithItems();
            List<Integer> others = new ArrayList<>(all);
            others.remove(Integer.valueOf(keyTop));
            others.sort(Comparator.comparingInt(top -> Math.abs(all.indexOf(top) - all.indexOf(keyTop))));
            cats.add(keyTop);
            cats.addAll(others.subList(0, Math.min(relatedCategories > 0 ? relatedCategories - 1 : 6, others.size())));
        }
        JSONArray categInfo = new JSONArray();
        for (int i = 0; i < cats.size(); i++) {
            Set<Integer> within = below(cats.get(i));
            JSONArray goods = new JSONArray();
            for (JSONObject item : items.values()) {
                if (item != key && within.contains(item.getInt("categ")) && goods.length() < 9) {
                    goods.put(new JSONObject().put("itemId", item.getInt("id")).put("itemOrder", goods.length() + 1)
                            .put("thImageUrl", r.base + imagePath("thumb", item.getInt("id"), 1)));
                }
            }
            categInfo.put(new JSONObject().put("categId", cats.get(i)).put("categOrder", i + 1).put("itemInfo", goods));
        }
        json(r, 200, new JSONObject().put("itemMapInfo", new JSONObject().put("categInfo", categInfo)));
    }

    /** The most popular item of each top category, the categories in order of that item's popularity. */
    void ranking(Req r) throws Exception {
        List<JSONObject> best = new ArrayList<>();
        for (int top : topsWithItems()) {
            best.add(items.values().stream().filter(item -> topOf(item.optInt("categ")) == top)
                    .max(Comparator.comparingInt(item -> item.optInt("pop30"))).get());
        }
        best.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("pop30")).reversed());
        JSONArray categInfo = new JSONArray();
        for (JSONObject item : best) {
            int top = topOf(item.getInt("categ"));
            categInfo.put(new JSONObject().put("categId", top).put("categName", categories.get(top).getString("categ_name"))
                    .put("categOrder", categInfo.length() + 1).put("itemInfo", new JSONObject().put("itemId", item.getInt("id"))
                            .put("thImageUrl", r.base + imagePath("thumb", item.getInt("id"), 1))));
        }
        json(r, 200, new JSONObject().put("rankTopInfo", new JSONObject().put("categInfo", categInfo)));
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text == null ? new String[0] : text.toLowerCase().split("[\\s\u3000]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    static BigInteger amount(String text) {
        BigInteger amount = text == null ? null : new BigInteger(text);
        if (amount != null && amount.signum() < 0) {
            throw new NumberFormatException(text);
        }
        return amount;
    }

    /** Listing search over every parameter the app sends. */
    void listing(Req r) throws Exception {
        Map<String, String> q = r.query;
        Set<Integer> within = null;
        JSONArray subs = subs(tops);
        if (q.containsKey("categ_id")) {
            JSONObject c = categories.get(toInt(q.get("categ_id")));
            if (c == null) {
                error(r, 404, "CATE1001");
                return;
            }
            within = below(c.getInt("categ_id"));
            subs = subs(c.optJSONArray("sub_categories"));
        }
        BigInteger low;
        BigInteger high;
        try {
            low = amount(q.get("clow"));
            high = amount(q.get("chigh"));
        } catch (NumberFormatException e) {
            error(r, 200, "LIST1005");
            return;
        }
        List<String> words = words(q.get("keyword"));
        List<String> notWords = words(q.get("not_keyword"));
        double pointLow = q.containsKey("mbglow") ? Double.parseDouble(q.get("mbglow")) * 100 : 0;
        List<String> st2 = q.containsKey("st2") ? Arrays.asList(q.get("st2").split(",")) : null;
        String dealType = q.getOrDefault("dt", "");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject item : items.values()) {
            String title = item.getString("title").toLowerCase();
            BigInteger price = BigInteger.valueOf(currentPrice(item));
            if ((within == null || within.contains(item.getInt("categ")))
                    && words.stream().allMatch(title::contains) && notWords.stream().noneMatch(title::contains)
                    && (!q.containsKey("sff") || item.optBoolean("sff"))
                    && item.optInt("point") >= pointLow
                    && (!q.containsKey("ts_scope") || "OP".equals(saleState(item)))
                    && (!q.containsKey("ct") || item.optBoolean("ct"))
                    && (!q.containsKey("rvcf") || item.optBoolean("rvcf"))
                    && (st2 == null || st2.contains(item.optString("st2")))
                    && (dealType.isEmpty() || item.getJSONArray("deals").toString().contains("\"" + dealType + "\""))
                    && (low == null || low.compareTo(price) <= 0) && (high == null || high.compareTo(price) >= 0)) {
                hits.add(item);
            }
        }
        String[] sort = q.getOrDefault("sort1", "").split(",");
        String field = SORTS.get(sort[0]);
        if (field != null) {
            Comparator<JSONObject> order = Comparator.comparingDouble(
                    item -> field.equals("price") ? currentPrice(item) : item.optDouble(field, 0));
            hits.sort(sort.length > 1 && sort[1].equals("A") ? order : order.reversed());
        }
        int size = pageSize;
        int page = q.containsKey("page") ? Math.max(1, toInt(q.get("page"))) : 1;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            list.put(listingItem(r, hits.get(i)));
        }
        JSONObject o = new JSONObject().put("total_count", hits.size()).put("total_page", (hits.size() + size - 1) / size)
                .put("items", list);
        json(r, 200, subs.length() > 0 ? o.put("sub_categories", subs) : o);
    }

    // -------------------------------------------------
    // promotions, campaigns, operation logs
    // -------------------------------------------------

    /** The promotion of a master id, its image paths made absolute; no promos for an unknown id. */
    JSONObject promotion(Req r, String masterId) throws Exception {
        JSONObject data = promotions.getJSONObject("promotions").optJSONObject(masterId);
        if (data == null) {
            return new JSONObject().put("show_num", 0).put("promos", new JSONArray());
        }
        JSONObject o = new JSONObject(data.toString());
        JSONArray promos = o.getJSONArray("promos");
        for (int i = 0; i < promos.length(); i++) {
            for (String key : new String[] {"image_url", "image_url2", "image_url3", "image_url4", "image_url5"}) {
                if (promos.getJSONObject(i).optString(key).startsWith("/")) {
                    promos.getJSONObject(i).put(key, r.base + promos.getJSONObject(i).getString(key));
                }
            }
        }
        return o;
    }

    void keywordPromotion(Req r) throws Exception {
        JSONArray list = promotions.getJSONArray("keyword_promotions");
        String masterId = "";
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("keyword").equals(r.arg.trim())) {
                masterId = String.valueOf(list.getJSONObject(i).getInt("master_id"));
            }
        }
        json(r, 200, new JSONObject().put("master_id", masterId));
    }

    void campaigns(Req r) throws Exception {
        String second = "yyyy-MM-dd HH:mm:ss";
        JSONArray list = shop.getJSONArray("campaigns");
        JSONArray push = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            JSONObject o = new JSONObject().put("id", c.getString("id")).put("delFlg", c.getString("delFlg"));
            if (c.has("start_hours")) {
                o.put("voiceKind", c.getString("voiceKind")).put("title", c.getString("title")).put("comment", c.getString("comment"))
                        .put("startDate", format(second, hoursAfterStart(c.getDouble("start_hours"))))
                        .put("endDate", format(second, hoursAfterStart(c.getDouble("end_hours"))))
                        .put("linkUrl", r.base + c.getString("link"));
            }
            push.put(o);
        }
        Date next = new Date(new Date().getTime() + shop.getLong("campaign_next_download_hours") * 3600000);
        json(r, 200, new JSONObject().put("pushListInfo",
                new JSONObject().put("nextDownloadDate", format(second, next)).put("pushInfo", push)));
    }

    /** Keeps the upload and answers that every log it holds may be removed, and the next upload twelve hours later. */
    void operationLog(Req r) throws Exception {
        String text = r.body().get("json");
        if (text == null) {
            html(r, 400, "", "json がありません。");
            return;
        }
        JSONObject upload = new JSONObject(text);
        operationLogs.add(upload);
        JSONArray operations = upload.getJSONObject("requestData").getJSONArray("operations");
        JSONArray removes = new JSONArray();
        for (int i = 0; i < operations.length(); i++) {
            removes.put(operations.getJSONObject(i).getInt("logID"));
        }
        Date next = new Date(new Date().getTime() + 12 * 3600000L);
        json(r, 200, new JSONObject().put("responseData", new JSONObject().put("result",
                new JSONObject().put("removes", removes).put("nextUploadDate", format("yyyy-MM-dd HH:mm:ss", next)))));
    }

    // -------------------------------------------------
    // sign-in and favourites
    // -------------------------------------------------

    static String randomHex() {
        return new BigInteger(128, random).toString(16);
    }

    void loginRequest(Req r) throws Exception {
        if (r.user() != null) {
            json(r, 200, new JSONObject());
            return;
        }
        String token = randomHex();
        tokens.add(token);
        html(r, 200, meta("template.type", "login") + meta("sc_pm", token), "ログインしてください。");
    }

    /** A used or unknown token answers COMM0007, a wrong id or password COMM0001. */
    void login(Req r) throws Exception {
        Map<String, String> form = r.body();
        if (!tokens.remove(String.valueOf(form.get("sc_pm")))) {
            error(r, 200, "COMM0007");
            return;
        }
        if (staleLogins > 0) {
            staleLogins--;
            error(r, 200, "COMM0007");
            return;
        }
        if (webviewLogins) {
            html(r, 200, meta("template.type", "webview"), "本人確認のページです。");
            return;
        }
        JSONArray users = shop.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login_id").equals(form.get("login_id")) && user.getString("password").equals(form.get("password"))) {
                String session = randomHex();
                sessions.put(session, user.getString("login_id"));
                cookie(r, SESSION, session, false);
                cookie(r, "A_NICKNAME", URLEncoder.encode(user.getString("nickname") + ":" + user.getString("login_id"),
                        StandardCharsets.UTF_8), false);
                for (String name : USER_COOKIES) {
                    cookie(r, name, user.getString(name), false);
                }
                json(r, 200, new JSONObject());
                return;
            }
        }
        error(r, 200, "COMM0001");
    }

    void logout(Req r) throws Exception {
        if (r.cookies.containsKey(SESSION)) {
            sessions.remove(r.cookies.get(SESSION));
        }
        cookie(r, SESSION, "", true);
        cookie(r, "A_NICKNAME", "", true);
        for (String name : USER_COOKIES) {
            cookie(r, name, "", true);
        }
        json(r, 200, new JSONObject());
    }

    void favorite(Req r) throws Exception {
        String user = r.user();
        if (user == null) {
            html(r, 200, meta("template.type", "login"), "ログインしてください。");
            return;
        }
        JSONObject item = items.get(toInt(r.arg));
        boolean added = item != null && favorites.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(item.getInt("id"));
        json(r, 200, new JSONObject().put("regist_st", item == null ? "ERR" : added ? "OK" : "NG"));
    }

    // -------------------------------------------------
    // Synapse and images
    // -------------------------------------------------

    static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** Every answer sets the uuid cookie (kept when the request sends one) and an Expires 10 minutes on. */
    void synapse(Req r, String path) throws Exception {
        long now = new Date().getTime();
        String uuid = r.cookies.getOrDefault("synapse_kddi_uuid", UUID.randomUUID().toString());
        r.ex.getResponseHeaders().add("Set-Cookie",
                "synapse_kddi_uuid=" + uuid + "; expires=" + httpDate(now + 365 * 24 * 3600000L) + "; path=/");
        r.ex.getResponseHeaders().set("Expires", httpDate(now + 10 * 60000));
        if (path.equals("/api/kddi/service_lists/show.json")) {
            JSONObject list = new JSONObject(synapse.getJSONObject("service_list").toString());
            JSONArray services = list.getJSONArray("service_list_items");
            while (synapseServices > 0 && services.length() > synapseServices) {
                services.remove(services.length() - 1);
            }
            for (int i = 0; i < services.length(); i++) {
                for (String icon : new String[] {"light_theme_icon", "dark_theme_icon"}) {
                    JSONObject image = services.getJSONObject(i).getJSONObject(icon);
                    image.put("src", r.base + image.getString("src"));
                }
            }
            json(r, 200, list);
        } else if (path.equals("/api/kddi/service_notifications.json")) {
            SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            JSONArray data = synapse.getJSONArray("service_notifications");
            JSONArray list = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONObject n = new JSONObject(data.getJSONObject(i).toString());
                n.put("created_at", rfc3339.format(hoursAfterStart(n.getDouble("created_hours"))))
                        .put("expires_at", rfc3339.format(hoursAfterStart(n.getDouble("expires_hours"))))
                        .put("ignore_unread_count_per_menu", false).put("ignore_unread_count_per_service", false);
                n.remove("created_hours");
                n.remove("expires_hours");
                list.put(n);
            }
            json(r, 200, new JSONObject().put("service_notifications", list));
        } else if (path.equals("/api/kddi/events/send.json")) {
            synapseEvents.add(new JSONObject(new String(r.ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            json(r, 200, new JSONObject());
        } else {
            json(r, 404, new JSONObject());
        }
    }

    /** A PNG of one colour that the path decides, sized by the kind of image. */
    static byte[] png(String path) {
        String[] parts = path.split("/");
        int[] size = SIZES.getOrDefault(parts.length > 2 ? parts[2] : "", new int[] {64, 64});
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size[0] * size[1]];
        Arrays.fill(pixels, Color.HSBtoRGB(Math.floorMod(path.hashCode(), 360) / 360f, 0.35f, 0.9f));
        image.setRGB(0, 0, size[0], size[1], pixels, 0, size[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
