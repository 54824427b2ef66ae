/*
 * Stand-in for the servers the app talks to and that cannot be reached here: the sensor sync server
 * (https://sensor-sync.example: pushAQXConditions.php, pushConnectStatus.php, pushUserEvent.php,
 * queryMessages.php), the firmware server (https://firmware-service.example/services/queryFirmwareVersion.php
 * and the firmware download), the vendor's tick.php (https://www.devicevendor.example) and the outdoor
 * air-quality provider (R.string.data_provider_twm_url). One local HTTP server on an ephemeral port answers
 * all of them by path; the app reaches it when the "airmentor.server" system property holds its url().
 * Every answer is computed from what it holds: the records pushed to it, the messages, firmware files and
 * outdoor sites the run gives it.
 */
package com.evtavo.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class LocalServers {

    /** Each push endpoint, the record field holding its time, and the answer field naming the latest one. */
    private static final String[][] PUSHES = {
            {"/services/pushAQXConditions.php", "meatureDatetime", "latestPublishTime"},
            {"/services/pushConnectStatus.php", "createDatetime", "latestCreateTime"},
            {"/services/pushUserEvent.php", "updateDatetime", "latestUpdateDatetime"}};

    /** The outdoor provider's path (R.string.data_provider_twm_url): ?latitude=&longitude=&limit= */
    public static final String SITES_PATH = "/api/sites.json";

    /** Reads the ISO 8601 times the app sends, with or without fraction and zone. */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");

    private final HttpServer mServer;
    private final Map<String, Integer> mRequests = new HashMap<String, Integer>();
    private final Map<String, List<JSONObject>> mPushed = new HashMap<String, List<JSONObject>>();
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    /** Firmware variant ("", "SKU2", "07", "07/SKU2") to {version, file}. */
    private final Map<String, Object[]> mFirmware = new LinkedHashMap<String, Object[]>();
    private JSONArray mSites = new JSONArray();
    private volatile boolean mMaintenance = false;

    private LocalServers() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server on a free port of this machine. */
    public static LocalServers start() throws IOException {
        return new LocalServers();
    }

    /** The scheme and host the app's "airmentor.server" setting takes, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** While on, every push is refused with ret RET_MAINTENANCE and nothing is stored. */
    public void setMaintenance(boolean maintenance) {
        mMaintenance = maintenance;
    }

    /** The records pushed to a path (e.g. "/services/pushUserEvent.php"), in arrival order. */
    public synchronized List<JSONObject> pushed(String path) {
        List<JSONObject> records = mPushed.get(path);
        return records == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(records);
    }

    /** How many requests reached a path, answered or refused. */
    public synchronized int requests(String path) {
        Integer count = mRequests.get(path);
        return count == null ? 0 : count;
    }

    /** Holds a message that the next message sync serves; ids count up from 1. */
    public synchronized void addMessage(String title, String content) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("id", mMessages.size() + 1);
        message.put("title", title);
        message.put("content", content);
        message.put("publishDatetime", Instant.now().getEpochSecond());
        mMessages.add(message);
    }

    /**
     * Offers a firmware file for a variant: "" for SKU1, "SKU2", "07" (PM sensor type 07) or "07/SKU2".
     * The query answers its version, the path it is downloaded from here and the CRC32 of the file as it
     * is at query time.
     */
    public synchronized void setFirmware(String variant, String version, File file) {
        mFirmware.put(variant, new Object[]{version, file});
    }

    /** The outdoor sites and their readings, in the provider's format: a JSON array of site records. */
    public synchronized void setSites(File jsonFile) throws IOException, JSONException {
        mSites = new JSONArray(new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            mRequests.put(path, requests(path) + 1);
        }
        try {
            if (path.startsWith("/firmware/")) {
                Object[] firmware;
                synchronized (this) {
                    int end = path.lastIndexOf('/');
                    firmware = mFirmware.get(end > "/firmware".length() ? path.substring("/firmware/".length(), end) : "");
                }
                if (firmware == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(((File) firmware[1]).toPath()));
                }
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("ret", "RET_OK");
            if (path.equals("/services/tick.php")) {
                answer.put("tick", System.currentTimeMillis());
            } else if (path.equals("/services/queryMessages.php")) {
                answer.put("messages", messagesAfter(Long.parseLong(valueOr(query.get("since"), "0"))));
            } else if (path.equals("/services/queryFirmwareVersion.php")) {
                firmware(answer, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            } else if (path.equals(SITES_PATH)) {
                send(exchange, 200, nearestSites(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")),
                        Integer.parseInt(valueOr(query.get("limit"), "10"))).toString().getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                String[] push = null;
                for (String[] p : PUSHES) {
                    if (p[0].equals(path)) push = p;
                }
                if (push == null) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                push(answer, push, new JSONArray(valueOr(form(body).get("json"), "[]")));
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException ex) {
            send(exchange, 400, String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the records and answers the latest time among all records stored for that push. */
    private synchronized void push(JSONObject answer, String[] push, JSONArray records) throws JSONException {
        if (mMaintenance) {
            answer.put("ret", "RET_MAINTENANCE");
            return;
        }
        List<JSONObject> stored = mPushed.get(push[0]);
        if (stored == null) {
            stored = new ArrayList<JSONObject>();
            mPushed.put(push[0], stored);
        }
        for (int i = 0; i < records.length(); i++) {
            stored.add(records.getJSONObject(i));
        }
        String latest = "";
        for (JSONObject record : stored) {
            String time = record.optString(push[1], "");
            if (time.length() > 0 && (latest.length() == 0 || epoch(time) > epoch(latest))) {
                latest = time;
            }
        }
        answer.put(push[2], latest);
        answer.put("count", stored.size());
    }

    private synchronized JSONArray messagesAfter(long id) {
        JSONArray messages = new JSONArray();
        for (JSONObject message : mMessages) {
            if (message.optLong("id") > id) messages.put(message);
        }
        return messages;
    }

    /** "firmware" for SKU1 with its "SKU2" variant inside; "firmware07" the same for PM sensor type 07. */
    private synchronized void firmware(JSONObject answer, String host) throws JSONException, IOException {
        for (Map.Entry<String, Object[]> entry : mFirmware.entrySet()) {
            String variant = entry.getKey();
            File file = (File) entry.getValue()[1];
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file.toPath()));
            JSONObject firmware = new JSONObject();
            firmware.put("version", entry.getValue()[0]);
            firmware.put("downloadPath", host + "/firmware/" + (variant.isEmpty() ? "" : variant + "/") + file.getName());
            firmware.put("crc32", "0x" + Long.toHexString(crc.getValue()));
            String key = variant.startsWith("07") ? "firmware07" : "firmware";
            JSONObject holder = answer.optJSONObject(key);
            if (holder == null) {
                holder = new JSONObject();
                answer.put(key, holder);
            }
            if (variant.endsWith("SKU2")) {
                holder.put("SKU2", firmware);
            } else {
                for (String name : new String[]{"version", "downloadPath", "crc32"}) {
                    holder.put(name, firmware.get(name));
                }
            }
        }
    }

    /** The held sites ordered by their great-circle distance to the point, nearest first, at most limit. */
    private synchronized JSONArray nearestSites(final double latitude, final double longitude, int limit) throws JSONException {
        List<JSONObject> sites = new ArrayList<JSONObject>();
        for (int i = 0; i < mSites.length(); i++) {
            sites.add(mSites.getJSONObject(i));
        }
        sites.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < sites.size() && i < limit; i++) {
            answer.put(sites.get(i));
        }
        return answer;
    }

    private static double distance(JSONObject site, double latitude, double longitude) {
        double lat1 = Math.toRadians(site.optDouble("Latitude")), lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(longitude - site.optDouble("Longitude"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long epoch(String iso) {
        TemporalAccessor time = ISO.parse(iso);
        if (time.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetDateTime.from(time).toEpochSecond();
        }
        return LocalDateTime.from(time).toEpochSecond(ZoneOffset.UTC);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String valueOr(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
