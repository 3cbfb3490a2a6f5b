// Small working replacement of the app's API server (https://stream-api.example/android/1.0.2/ and its
// station streams) for the tests and the launcher: HTTPS on 127.0.0.1:443, form fields in, {"data": ...} out,
// stations, FAQs, accounts and listen-time keys from api-data.json.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    private static final String HOST = "stream-api.example";
    private static final String API_PATH = "/android/1.0.2/";
    private static final String STREAM_PATH = "/stream/";
    private static final int CREDIT_SECONDS = 300;
    private static final long STREAM_MILLIS = 20000;

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object lock = new Object();
    private static HttpsServer server;
    private static ExecutorService executor;
    private static Data data;
    private static final List<Station> started = new ArrayList<>();
    private static final List<Map<String, String>> feedback = new ArrayList<>();
    private static final Map<String, String> pushTokens = new HashMap<>();

    // The shapes of api-data.json.
    static class Station {
        int senderID, listeners;
        String senderName, description, image;
        List<String> genres;
    }

    static class Account {
        String username, password;
        int listenSeconds;
        List<Map<String, String>> masternodes;
    }

    static class KeySet {
        String keyOne, keyTwo, keyThree;
    }

    static class Data {
        int pageSize;
        Map<String, String> texts;
        Map<String, Map<String, String>> rowTitles;
        List<Station> stations;
        List<Map<String, String>> faqs;
        List<Account> accounts;
        List<KeySet> listenTimeKeys;
    }

    /**
     * Starts the server with the key store's key, with the data file freshly loaded and no kept messages,
     * tokens or started stations. Does nothing while it runs.
     */
    public static synchronized void start(String keyStorePath, char[] password) {
        if (server != null) return;
        try {
            SSLContext sslContext = tls(keyStorePath, password);
            synchronized (lock) {
                try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("/api-data.json"), StandardCharsets.UTF_8)) {
                    data = gson.fromJson(reader, Data.class);
                }
                started.clear();
                feedback.clear();
                pushTokens.clear();
            }
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            httpsServer.createContext("/", ApiServer::handle);
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "api-server");
                thread.setDaemon(true);
                return thread;
            });
            httpsServer.setExecutor(executor);
            httpsServer.start();
            server = httpsServer;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("API server did not start", e);
        }
    }

    /** A server-side TLS context with the key store's key. */
    public static SSLContext tls(String keyStorePath, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The feedback messages kept so far, each with yourName, yourMail, yourMessage and segment. */
    public static List<Map<String, String>> feedback() {
        synchronized (lock) {
            return new ArrayList<>(feedback);
        }
    }

    /** The last push token kept per account, by username. */
    public static Map<String, String> pushTokens() {
        synchronized (lock) {
            return new HashMap<>(pushTokens);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(STREAM_PATH)) {
                stream(exchange, path.substring(STREAM_PATH.length()));
                return;
            }
            Object answer = null;
            if (path.startsWith(API_PATH)) {
                Map<String, String> form = readForm(exchange);
                synchronized (lock) {
                    answer = answer(path.substring(API_PATH.length()), form);
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject json = new JsonObject();
            json.add("data", gson.toJsonTree(answer));
            byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The data of the endpoint's answer, or null for an unknown endpoint. */
    private static Object answer(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "radiolist": {
                String type = form.get("type");
                List<Station> list = new ArrayList<>();
                for (Station station : data.stations) {
                    if ("charts".equals(type) || station.genres.contains(type)) list.add(station);
                }
                if ("charts".equals(type)) list.sort((a, b) -> b.listeners - a.listeners);
                int from = Math.min(Integer.parseInt(form.get("from")), list.size());
                return rows(list.subList(from, Math.min(from + data.pageSize, list.size())));
            }
            case "search": {
                String query = form.getOrDefault("searchString", "").toLowerCase(Locale.ROOT);
                List<Station> list = new ArrayList<>();
                for (Station station : data.stations) {
                    if (station.senderName.toLowerCase(Locale.ROOT).contains(query)
                            || station.description.toLowerCase(Locale.ROOT).contains(query)) list.add(station);
                }
                return rows(list);
            }
            case "recent": {
                Station current = station(form.get("senderID"));
                Set<Station> before = new LinkedHashSet<>();
                for (int i = started.size() - 1; i >= 0; i--) {
                    if (started.get(i) != current) before.add(started.get(i));
                }
                if (current != null) started.add(current);
                return rows(new ArrayList<>(before));
            }
            case "faqs":
                return data.faqs;
            case "feedback": {
                Map<String, String> message = new LinkedHashMap<>();
                for (String field : new String[] {"yourName", "yourMail", "yourMessage", "segment"}) {
                    message.put(field, form.get(field));
                }
                feedback.add(message);
                return data.texts.get("feedbackThanks");
            }
            case "login": {
                Account account = account(form.get("mobilePassword"));
                Map<String, Object> result = loginResult(account);
                if (account != null) result.put("username", account.username);
                return result;
            }
            case "userProfileData":
            case "userMasternodeData": {
                Account account = account(form.get("mobilePassword"));
                Map<String, Object> result = loginResult(account);
                List<Map<String, String>> values = new ArrayList<>();
                if (account != null && endpoint.equals("userMasternodeData")) {
                    values.addAll(account.masternodes);
                } else if (account != null) {
                    Map<String, String> titles = data.rowTitles.getOrDefault(form.get("language"), data.rowTitles.get("de"));
                    values.add(row("username", titles.get("username"), account.username, "5b8fd9"));
                    values.add(row("listentime", titles.get("listentime"), account.listenSeconds / 60 + " min", "b5ce63"));
                }
                result.put("values", values);
                return result;
            }
            case "newPushID": {
                // The app sends this one password as typed, not in Base64.
                Account account = null;
                for (Account candidate : data.accounts) {
                    if (candidate.password.equals(form.get("mobilePassword"))) account = candidate;
                }
                Map<String, Object> result = loginResult(account);
                if (account != null) {
                    pushTokens.put(account.username, form.get("tokenString"));
                    result.put("status", data.texts.get("pushOk"));
                }
                return result;
            }
            case "listentime": {
                String password = form.get("password");
                Account account = account(password);
                KeySet keys = null;
                for (KeySet candidate : data.listenTimeKeys) {
                    if (candidate.keyThree.equals(form.get("key"))) keys = candidate;
                }
                if (keys != null && account != null) {
                    String hashOne = md5(password + "." + form.get("senderID") + "." + form.get("isPremium") + "."
                            + form.get("diceRoll1") + "." + form.get("diceRoll2") + "." + form.get("diceRoll3"));
                    String longPw = form.get("diceRoll1") + "." + keys.keyOne + "." + hashOne + "." + keys.keyTwo + "." + form.get("diceRoll2");
                    if (md5(longPw).equals(form.get("hashSum"))) {
                        account.listenSeconds += CREDIT_SECONDS;
                        return data.texts.get("listenTimeOk");
                    }
                }
                return data.texts.get("listenTimeRefused");
            }
            default:
                return null;
        }
    }

    private static void stream(HttpExchange exchange, String senderID) throws IOException {
        Station station;
        synchronized (lock) {
            station = station(senderID);
        }
        if (station == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // Four silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), about 100 ms of audio.
        byte[] frames = new byte[4 * 417];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x64;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(frames);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream or the server stops.
        }
    }

    private static Station station(String senderID) {
        for (Station station : data.stations) {
            if (String.valueOf(station.senderID).equals(senderID)) return station;
        }
        return null;
    }

    private static List<Map<String, Object>> rows(List<Station> stations) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Station station : stations) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("senderID", station.senderID);
            row.put("senderName", station.senderName);
            row.put("description", station.description);
            row.put("image", station.image);
            row.put("senderURL", "https://" + HOST + STREAM_PATH + station.senderID);
            rows.add(row);
        }
        return rows;
    }

    /** The account whose password is the given Base64 text decoded, or null. */
    private static Account account(String base64Password) {
        if (base64Password == null) return null;
        String password;
        try {
            password = new String(Base64.getMimeDecoder().decode(base64Password), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Account account : data.accounts) {
            if (account.password.equals(password)) return account;
        }
        return null;
    }

    private static Map<String, Object> loginResult(Account account) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("loginValid", account != null ? 1 : 0);
        return result;
    }

    private static Map<String, String> row(String name, String title, String value, String color) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("title", title);
        row.put("value", value);
        row.put("color", color);
        return row;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
