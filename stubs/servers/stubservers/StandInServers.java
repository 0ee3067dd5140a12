// Stand-ins for the publisher's servers, which can't be had here: the menu, the feeder API and
// the push registration API. They compute their answers from the data files in stubs/data and
// listen on 127.0.0.1:443 (https, with the certificate that scripts/android-build.sh makes);
// stubs/hosts points the publisher's host names at this machine.
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServers {
    /** The push API's registrations: device id to its notification types. */
    public static final Map<String, String> pushTypes = new ConcurrentHashMap<String, String>();
    /** While set, every server answers 503, as during an outage. */
    public static volatile boolean down;

    private static final Path DATA = Paths.get(System.getProperty("user.dir"), "stubs", "data");
    /** The feeder's assets; pointed elsewhere, the feeder answers from that file from then on. */
    public static volatile Path assets = DATA.resolve("assets.json");
    private static boolean started;

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Paths.get(System.getProperty("user.dir"), "target", "stubs.jks").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Router());
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        started = true;
    }

    private static final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            int status = 200;
            String body;
            try {
                if (down) {
                    status = 503;
                    body = "{}";
                } else if (path.equals("/menus/news.json")) {
                    body = new String(Files.readAllBytes(DATA.resolve("menu.json")), StandardCharsets.UTF_8);
                } else if (path.equals("/feeder/")) {
                    body = feeder(params).toString();
                } else if (path.equals("/mobile/push_notify/api.php") && "push_notify_update".equals(params.get("action"))) {
                    body = push(params).toString();
                } else {
                    status = 404;
                    body = "{}";
                }
            } catch (JSONException e) {
                status = 500;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Records the device's types, or drops the device when types is empty. */
    static JSONObject push(Map<String, String> params) throws JSONException {
        String device = params.get("deviceid");
        if (device == null || device.isEmpty()) {
            return new JSONObject().put("success", false);
        }
        String types = params.get("types");
        if (types == null || types.isEmpty()) {
            pushTypes.remove(device);
        } else {
            pushTypes.put(device, types);
        }
        return new JSONObject().put("success", true);
    }

    /**
     * The feeder API: action=recent gives what changed after start (a lastupdated time; 0 for all),
     * newest first, and the time that the answer brings the caller up to; action=published gives one.
     */
    static JSONObject feeder(Map<String, String> params) throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(assets), StandardCharsets.UTF_8));
        long start = Long.parseLong(params.getOrDefault("start", "0"));
        Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
        List<JSONObject> live = new ArrayList<JSONObject>();
        JSONArray deleted = new JSONArray();
        for (int x = 0; x < data.length(); x++) {
            JSONObject asset = complete(data.getJSONObject(x));
            if (!asset.optBoolean("deleted")) {
                byId.put(asset.getString("id"), asset);
                live.add(asset);
            } else if (asset.getLong("lastupdated") > start) {
                deleted.put(new JSONObject().put("id", asset.getString("id")));
            }
        }
        JSONArray found = new JSONArray();
        JSONObject answer = new JSONObject().put("assets", found).put("deletedassets", deleted);
        if ("published".equals(params.get("action"))) {
            JSONObject asset = byId.get(params.get("id"));
            if (asset != null) {
                found.put(asset);
                JSONArray children = asset.getJSONArray("children");
                for (int x = 0; "1".equals(params.get("expandchildren")) && x < children.length(); x++) {
                    JSONObject child = byId.get(children.getJSONObject(x).getString("id"));
                    if (child != null) {
                        found.put(child);
                    }
                }
            }
            return answer.put("nextstart", 0);
        }
        List<String> types = params.containsKey("type") ? Arrays.asList(params.get("type").split(",")) : null;
        List<JSONObject> matches = new ArrayList<JSONObject>();
        for (JSONObject asset : live) {
            List<String> keywords = strings(asset.getJSONArray("keywords"));
            if (asset.getLong("lastupdated") > start
                    && (types == null || types.contains(asset.getString("type")))
                    && (!params.containsKey("nq") || !keywords.contains(params.get("nq")))
                    && (!params.containsKey("keyword") || keywords.contains(params.get("keyword")))
                    && (!params.containsKey("section") || inSection(asset, params.get("section")))
                    && (!params.containsKey("q") || hasWords(asset, params.get("q")))) {
                matches.add(asset);
            }
        }
        matches.sort((a, b) -> Long.compare(b.optLong("lastupdated"), a.optLong("lastupdated")));
        for (JSONObject asset : matches.subList(0, Math.min(Integer.parseInt(params.getOrDefault("limit", "25")), matches.size()))) {
            found.put(asset);
        }
        return answer.put("nextstart", matches.isEmpty() ? start : matches.get(0).getLong("lastupdated"));
    }

    /** Fills in what every asset carries where the data leaves it out. */
    private static JSONObject complete(JSONObject asset) throws JSONException {
        for (String list : new String[] {"sections", "keywords", "flags", "authors", "boxes", "children"}) {
            if (!asset.has(list)) {
                asset.put(list, new JSONArray());
            }
        }
        if (!asset.has("properties")) {
            asset.put("properties", new JSONObject());
        }
        if (!asset.has("lastupdated")) {
            asset.put("lastupdated", asset.getLong("starttime"));
        }
        JSONArray sections = asset.getJSONArray("sections");
        String page = "https://newsapp.example/" + (sections.length() > 0 ? sections.getString(0) : "news") + "/" + asset.getString("type") + "_" + asset.getString("id") + ".html";
        if (!asset.has("permalink")) {
            asset.put("permalink", page);
        }
        if (!asset.has("canonical")) {
            asset.put("canonical", page);
        }
        return asset;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>();
        for (int x = 0; x < array.length(); x++) {
            result.add(array.getString(x));
        }
        return result;
    }

    private static boolean inSection(JSONObject asset, String section) throws JSONException {
        for (String name : strings(asset.getJSONArray("sections"))) {
            if (name.startsWith(section)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWords(JSONObject asset, String q) {
        String text = (asset.optString("title") + " " + asset.optString("body")).toLowerCase(Locale.US);
        for (String word : q.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
