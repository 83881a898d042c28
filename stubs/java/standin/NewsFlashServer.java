/*
 * Gives the run a local ad server in four steps: the run calls get(), then reset() to drop an
 * earlier run's state, then addAd and putFile to fill what the handlers read, and finally reads
 * adRequests, reports and hides. Each ad answer is built from copies of the stored ads, with
 * report_params set from the placement in that request, so the stored ads never change. Every call
 * to get() rewrites the NewsFlashConstants addresses and the NewsFlash base and asset URLs, even
 * when the server already exists.
 */
package standin;

import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the NewsFlash server (a game's server) on 127.0.0.1. It answers the ad request with
 * a JSON array of the ads the run added, records the report and hide posts, and serves the image
 * files the run put under the asset path. One per JVM, because NewsFlash copies the report and
 * hide addresses from NewsFlashConstants when it is loaded: get() sets them before NewsFlash is
 * touched.
 */
public class NewsFlashServer {
    private static NewsFlashServer instance;

    private final HttpServer http;
    private final String base;
    private final List<JSONObject> ads = new ArrayList<JSONObject>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> hides = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized NewsFlashServer get() throws IOException {
        if (instance == null) {
            instance = new NewsFlashServer();
        }
        NewsFlashConstants.baseURL = instance.base + "/native/ad";
        NewsFlashConstants.assetURL = instance.base + "/assets/";
        NewsFlashConstants.reportingURL = instance.base + "/native/report";
        NewsFlashConstants.deletingURL = instance.base + "/native/hide";
        NewsFlash.setBaseURL(NewsFlashConstants.baseURL);
        NewsFlash.setAssetURL(NewsFlashConstants.assetURL);
        return instance;
    }

    private NewsFlashServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/native/ad", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = form(exchange);
                adRequests.add(form);
                JSONArray answer = new JSONArray();
                synchronized (ads) {
                    for (JSONObject ad : ads) {
                        answer.put(withReportParams(ad, form.get("placement")));
                    }
                }
                send(exchange, 200, answer.toString().getBytes("UTF-8"));
            }
        });
        http.createContext("/native/report", new Recorder(reports));
        http.createContext("/native/hide", new Recorder(hides));
        http.createContext("/assets/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data;
                synchronized (files) {
                    data = files.get(exchange.getRequestURI().getPath().substring("/assets/".length()));
                }
                if (data == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, data);
                }
            }
        });
        http.start();
    }

    /** Forgets the ads, files and recorded posts of an earlier run. */
    public void reset() {
        synchronized (ads) {
            ads.clear();
        }
        synchronized (files) {
            files.clear();
        }
        adRequests.clear();
        reports.clear();
        hides.clear();
    }

    /**
     * Adds an ad to the answer. image and icon are paths under the asset URL ("" for none);
     * advertiser holds advertiser data besides the id (click_url, call_to_action, video,
     * extra_data), or null.
     */
    public void addAd(int id, String title, String body, String image, String icon, JSONObject advertiser) {
        try {
            JSONObject data = advertiser == null ? new JSONObject() : new JSONObject(advertiser.toString());
            data.put("id", id);
            JSONObject ad = new JSONObject();
            ad.put("title", title);
            ad.put("body", body);
            ad.put("image_url", image);
            ad.put("icon_url", icon);
            ad.put("advertiser_data", data);
            synchronized (ads) {
                ads.add(ad);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Serves data at the asset URL followed by path. */
    public void putFile(String path, byte[] data) {
        synchronized (files) {
            files.put(path, data);
        }
    }

    public String assetURL() {
        return base + "/assets/";
    }

    /** Reports and hides name the ad and the placement it was asked for. */
    private static JSONObject withReportParams(JSONObject ad, String placement) {
        try {
            JSONObject copy = new JSONObject(ad.toString());
            JSONObject data = copy.getJSONObject("advertiser_data");
            data.put("report_params", "ad_id=" + data.getInt("id") + "&placement=" + placement);
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Recorder implements HttpHandler {
        private final List<Map<String, String>> posts;

        Recorder(List<Map<String, String>> posts) {
            this.posts = posts;
        }

        public void handle(HttpExchange exchange) throws IOException {
            posts.add(form(exchange));
            send(exchange, 200, "ok".getBytes("UTF-8"));
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
