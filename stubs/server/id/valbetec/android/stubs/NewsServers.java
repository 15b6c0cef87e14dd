/*
 * Stand-in for the servers the app calls, which can't be had here: the app's own server
 * (https://app.example/), the news portal (portal.example), the article API (newsapi.example) and
 * the author API (content.example). One HTTPS server on 127.0.0.1:443 answers all four by the Host
 * header; the JVM reaches it through -Djdk.net.hosts.file, and its key is the JVM's trust store
 * (both made at build time by build/resources.py). Every answer is computed from news-data.json
 * beside this file and from what the app sent before.
 */
package id.valbetec.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServers {

    public static final String DATA = "stubs/server/news-data.json";
    private static NewsServers running;

    /** The data the answers are computed from (news-data.json). */
    public final JSONObject data;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> articles = new ArrayList<>();
    private final Map<String, List<String>> chosenCategories = new HashMap<>();
    private final Map<String, List<JSONObject>> history = new HashMap<>();
    private final Map<String, Integer> videoViews = new HashMap<>();
    private int nextHistoryId = 1;
    /** Every request received, as "host path?query", oldest first. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** When set, every request is answered with 503, as if the servers were down. */
    public volatile boolean offline;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Servers' stand-in on https://127.0.0.1:443");
    }

    /** Starts the servers once for this JVM and returns them. */
    public static synchronized NewsServers start() throws Exception {
        if (running == null) {
            NewsServers servers = new NewsServers(new JSONObject(
                    new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)));
            servers.listen();
            running = servers;
        }
        return running;
    }

    NewsServers(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("username"), userList.getJSONObject(i));
        }
        JSONArray list = data.getJSONArray("articles");
        for (int i = 0; i < list.length(); i++) {
            articles.add(article(list.getJSONArray(i)));
        }
        articles.sort((a, b) -> b.optString("content_date").compareTo(a.optString("content_date")));
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int status = 404;
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        requests.add(host + exchange.getRequestURI());
        try {
            if (!offline) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                JSONObject answer = answer(host, exchange.getRequestURI().getPath(), query);
                if (answer != null) {
                    status = 200;
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 503;
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(String host, String path, Map<String, String> q) throws JSONException {
        if (host.equals("app.example") && path.equals("/get_request.php")) {
            if (q.containsKey("check_updates")) {
                return checkUpdates(q.get("check_updates"));
            } else if (q.containsKey("main_menus")) {
                return mainMenus(q.get("unique_id"));
            } else if (q.containsKey("history")) {
                return page(history.getOrDefault(q.get("unique_id"), new ArrayList<>()), "hid", q.get("last_id"));
            } else if (q.containsKey("notification")) {
                return page(notifications(), "notif_id", q.get("last_id"));
            } else if (q.containsKey("vidio_lucu")) {
                return videos();
            }
        } else if (host.equals("app.example") && path.equals("/post_request.php")) {
            return post(q);
        } else if (host.equals("portal.example") && path.equals("/api/trending")) {
            return new JSONObject().put("values", trending());
        } else if (host.equals("portal.example") && path.startsWith("/api/tag/")) {
            String kind = path.split("/")[3];
            return slice(filter(kind.equals("category") ? "category_id" : "tag", q.get("topic")), q);
        } else if (host.equals("portal.example") && path.equals("/api/search/latest")) {
            return slice(filter("search", q.get("keyword")), q);
        } else if (host.equals("newsapi.example") && path.equals("/api/content/detail")) {
            return detail(q.get("content_id"));
        } else if (host.equals("content.example") && path.equals("/api/content-detail/v2/users/latest")) {
            List<JSONObject> list = filter("username", q.get("username"));
            return slice(list, q).put("total", list.size());
        }
        return null;
    }

    private JSONObject checkUpdates(String version) throws JSONException {
        JSONObject answer = new JSONObject(data.getJSONObject("ads").toString());
        answer.put("status", newer(data.getString("latest_version"), version) ? "updates_available" : "up_to_date");
        return answer.put("trending_link", "https://portal.example/api/trending");
    }

    static boolean newer(String latest, String version) {
        String[] a = latest.split("\\.");
        String[] b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The leading digits of a version part, e.g. 6 for "6-beta". */
    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JSONObject mainMenus(String user) throws JSONException {
        JSONArray all = data.getJSONArray("categories");
        List<String> chosen = chosenCategories.get(user);
        JSONArray menus = new JSONArray();
        JSONArray categories = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            String name = all.getJSONObject(i).getString("name");
            String link = "https://portal.example/api/tag/category/latest?topic="
                    + all.getJSONObject(i).getString("slug") + "&start=0&limit=20";
            boolean checked = chosen == null || chosen.contains(name);
            if (checked) {
                menus.put(new JSONObject().put("name", name).put("link", link));
            }
            categories.put(new JSONObject().put("name", name).put("link", link).put("is_checked", checked ? "yes" : "no"));
        }
        return new JSONObject().put("data", menus).put("all_categories", categories);
    }

    private JSONObject post(Map<String, String> q) throws JSONException {
        String user = q.get("unique_id");
        if (q.containsKey("save_category")) {
            JSONArray names = new JSONArray(q.get("save_category"));
            List<String> chosen = new ArrayList<>();
            String all = data.getJSONArray("categories").toString();
            for (int i = 0; i < names.length(); i++) {
                if (!all.contains("\"name\":" + JSONObject.quote(names.getString(i)))) {
                    return new JSONObject().put("status", "unknown_category");
                }
                chosen.add(names.getString(i));
            }
            chosenCategories.put(user, chosen);
            return new JSONObject().put("status", "success");
        } else if (q.containsKey("read_news")) {
            JSONObject article = byId(q.get("content_id"));
            if (article == null) {
                return new JSONObject().put("status", "unknown_content");
            }
            JSONObject row = row(article).put("hid", String.valueOf(nextHistoryId++));
            history.computeIfAbsent(user, k -> new ArrayList<>()).add(0, row);
            return new JSONObject().put("status", "success");
        } else if (q.containsKey("video_views")) {
            videoViews.merge(q.get("video_views"), 1, Integer::sum);
            return new JSONObject().put("status", "success").put("views", videoViews.get(q.get("video_views")));
        }
        return new JSONObject().put("status", "unknown_request");
    }

    private List<JSONObject> notifications() throws JSONException {
        JSONArray list = data.getJSONArray("notifications");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            rows.add(0, row(byId(n.getString("content_id"))).put("notif_id", n.getString("notif_id")));
        }
        return rows;
    }

    /** Rows newest first, 20 a page; with last, only the rows whose key is below it. */
    private static JSONObject page(List<JSONObject> rows, String key, String last) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            if ((last == null || last.isEmpty() || Integer.parseInt(row.getString(key)) < Integer.parseInt(last))
                    && out.length() < 20) {
                out.put(row);
            }
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject videos() throws JSONException {
        JSONArray list = data.getJSONArray("videos");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = new JSONObject(list.getJSONObject(i).toString());
            out.put(v.put("thumbnail", "https://content.example/img/" + v.getString("video_id") + ".jpg"));
        }
        return new JSONObject().put("data", out);
    }

    private JSONArray trending() throws JSONException {
        Map<String, Integer> uses = new LinkedHashMap<>();
        for (JSONObject a : articles) {
            JSONArray tags = a.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                uses.merge(tags.getString(i), 1, Integer::sum);
            }
        }
        List<String> slugs = new ArrayList<>(uses.keySet());
        slugs.sort((x, y) -> uses.get(y) - uses.get(x));
        JSONArray out = new JSONArray();
        for (String slug : slugs) {
            out.put(new JSONObject().put("topic_name", slug).put("topic_slug", slug));
        }
        return out;
    }

    private List<JSONObject> filter(String field, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String needle = value == null ? "" : value.toLowerCase();
        for (JSONObject a : articles) {
            boolean match;
            if (field.equals("tag")) {
                match = a.getJSONArray("tags").toString().contains(JSONObject.quote(value));
            } else if (field.equals("search")) {
                match = !needle.isEmpty() && a.getString("content_title").toLowerCase().contains(needle);
            } else if (field.equals("username")) {
                match = a.getJSONObject("user").getString("username").equals(value);
            } else {
                match = a.getString(field).equals(value);
            }
            if (match) {
                out.add(a);
            }
        }
        return out;
    }

    private static JSONObject slice(List<JSONObject> list, Map<String, String> q) throws JSONException {
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JSONArray values = new JSONArray();
        for (int i = start; i < Math.min(list.size(), start + limit); i++) {
            JSONObject item = new JSONObject(list.get(i).toString());
            item.remove("tags");
            values.put(item);
        }
        return new JSONObject().put("values", values);
    }

    private JSONObject detail(String id) throws JSONException {
        JSONObject article = byId(id);
        JSONArray values = new JSONArray();
        if (article != null) {
            JSONObject item = new JSONObject(article.toString());
            JSONArray tagging = new JSONArray();
            JSONArray tags = item.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                tagging.put(new JSONObject().put("tag_slug", tags.getString(i))
                        .put("tag_name", data.getJSONObject("tags").getString(tags.getString(i))));
            }
            item.remove("tags");
            String original = "https://sumber.example/berita/" + id;
            item.put("tagging", tagging.toString()).put("original_url", original).put("content",
                    "<p>" + item.getString("content_title") + ". Berita lengkap ada di sumbernya.</p>"
                            + "<p><a href=\"https://content.example/img/" + id + "-besar.jpg\">Lihat foto</a> | "
                            + "<a href=\"" + original + "\">Baca di sumber</a></p>");
            values.put(item);
        }
        return new JSONObject().put("values", values);
    }

    /** The article with this content_id, as the servers answer it, or null. */
    public JSONObject byId(String id) {
        for (JSONObject a : articles) {
            if (a.optString("content_id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** An article as the portal lists it, from its row in the data: id, category, user, date, title, tags, flag. */
    private JSONObject article(JSONArray r) throws JSONException {
        String flag = r.optString(6);
        JSONObject user = users.get(r.getString(2));
        String category = r.getString(1);
        JSONArray categories = data.getJSONArray("categories");
        String categoryName = category;
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("slug").equals(category)) {
                categoryName = categories.getJSONObject(i).getString("name");
            }
        }
        return new JSONObject()
                .put("content_id", r.getString(0))
                .put("category_id", category)
                .put("category_name", categoryName)
                .put("content_title", r.getString(4))
                .put("content_date", r.getString(3))
                .put("content_image", flag.equals("noimage") ? "" : "https://content.example/img/" + r.getString(0) + ".jpg")
                .put("content_type", flag.equals("type2") ? "2" : "1")
                .put("content_name", "article")
                .put("tags", r.getJSONArray(5))
                .put("user", new JSONObject()
                        .put("username", user.getString("username"))
                        .put("display_name", user.getString("display_name"))
                        .put("image_user", "https://content.example/img/" + user.getString("username") + ".jpg")
                        .put("user_category", new JSONObject().put("label_front", user.getString("label_front"))));
    }

    /** A history or notification row: the article's fields, flat. */
    private static JSONObject row(JSONObject a) throws JSONException {
        JSONObject user = a.getJSONObject("user");
        JSONObject row = new JSONObject();
        for (String key : new String[]{"content_id", "category_name", "category_id", "content_title", "content_date", "content_image"}) {
            row.put(key, a.getString(key));
        }
        return row.put("fullname", user.getString("display_name")).put("avatar", user.getString("image_user"))
                .put("username", user.getString("username"));
    }

    /** Decodes a query or form body; the app sends some values unencoded, which are kept as sent. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // kept as sent
            }
            out.put(key, value);
        }
        return out;
    }
}
