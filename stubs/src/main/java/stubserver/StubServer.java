/*
 * Stand-in for the company server (not to be had here): a small HTTP server on 127.0.0.1 answering
 * the app's paths with form POSTs in and JSON out, always HTTP 200. It keeps what it is told
 * (registrations of the workers on its roster, in/out reports, statuses, uploads, logs, push confirmations) and answers the
 * version, the roster, the sites and the pads from server-data.json. Run it alone with
 * `java -cp ... stubserver.StubServer [port]`.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    /** One request as received: its path name and its form fields (an uploaded file as its byte count). */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static StubServer running;

    private final HttpServer server;
    private final JSONObject data;
    private final String geofenceBody;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONArray> inouts = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        geofenceBody = new JSONObject().put("error_code", 0).put("geofenceList", data.getJSONArray("sites")).toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the port, or gives the one this process already runs.
     */
    public static synchronized StubServer start(int port) throws IOException, JSONException {
        if (running == null) running = new StubServer(port);
        return running;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    reply = page(path);
                    type = "text/html; charset=utf-8";
                } else {
                    Map<String, String> params = params(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    requests.add(new Request(path, params));
                    reply = answer(path, params);
                }
            }
        } catch (JSONException e) {
            reply = error(1, e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "GET_VERSION":
                return ok().put("version", data.getString("version")).put("wt_fontsize", data.getInt("wt_fontsize")).toString();
            case "GET_GEOFENCE":
                return md5(geofenceBody).equals(p.get("HASH")) ? error(2, "geofence unchanged") : geofenceBody;
            case "GET_PADS":
                return ok().put("pads", data.getJSONArray("pads")).toString();
            case "REGISTER_USER": {
                if (!onRoster(p.get("USER_NAME"), p.get("USER_ID"))) return error(1, "인증 실패");
                String userNo = String.valueOf(1000 + users.size() + 1);
                users.put(userNo, new JSONObject(p));
                return ok().put("USER_NO", userNo).put("COMPANY", data.getString("company")).put("OTP_KEY", base32Key()).toString();
            }
            case "REGISTER_DEVICE": {
                if (!users.containsKey(p.get("USER_NO"))) return error(1, "unknown user");
                String deviceNo = String.valueOf(5000 + devices.size() + 1);
                devices.put(deviceNo, new JSONObject(p));
                return ok().put("device_no", deviceNo).toString();
            }
            case "GET_STATUS": {
                JSONObject device = devices.get(p.get("DEVICE_NO"));
                if (device == null) return error(1, "unknown device");
                JSONArray list = inouts.get(device.getString("USER_NO"));
                String inout = list == null || list.length() == 0 ? "O" : list.getJSONObject(list.length() - 1).getString("status");
                return ok().put("status", device.optString("APP_STATUS", "1")).put("inout", inout).toString();
            }
            case "UPDATE_STATUS": {
                JSONObject device = devices.get(p.get("DEVICE_NO"));
                if (device == null) return error(1, "unknown device");
                device.put("APP_STATUS", p.get("APP_STATUS"));
                return ok().toString();
            }
            case "REPORT_INOUT": {
                String userNo = p.get("USER_NO");
                String status = p.get("STATUS");
                if (!users.containsKey(userNo) || !("I".equals(status) || "O".equals(status))) return error(1, "bad report");
                String created = p.containsKey("DATE_TIME") ? p.get("DATE_TIME") : now();
                JSONObject record = new JSONObject().put("status", status).put("method", p.get("METHOD"))
                        .put("pos", p.get("POS")).put("created", created);
                if (p.containsKey("PAD_ID")) record.put("pad_id", p.get("PAD_ID"));
                inouts.computeIfAbsent(userNo, k -> new JSONArray()).put(record);
                return ok().toString();
            }
            case "GET_INOUT": {
                JSONArray list = inouts.get(p.get("USER_NO"));
                return ok().put("data", list == null ? new JSONArray() : list).toString();
            }
            case "UPLOAD_IMG":
                if (!uploads.containsKey(p.get("UPLOADED_FILE.name"))) return error(1, "no file");
                return ok().toString();
            case "LOGGING":
            case "PUSH_CONFIRM":
                return ok().toString();
            default:
                return error(404, "unknown path " + path);
        }
    }

    private String page(String path) {
        String title;
        String extra = "";
        if (path.matches("TERMS[1-4]")) {
            title = "약관 " + path.substring(5);
        } else if ("NOTICES".equals(path)) {
            title = "공지사항";
            extra = "<p><a href=\"NOTICES/view/1\">1. 안전 교육 일정 안내</a></p>";
        } else if (path.startsWith("NOTICES/view/")) {
            title = "공지사항 " + path.substring("NOTICES/view/".length());
            extra = "<button onclick=\"Android.closeWebView()\">닫기</button>";
        } else if ("DOWN".equals(path)) {
            title = "최신 버전 " + data.optString("version");
        } else {
            title = "없는 페이지";
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + extra + "</body></html>";
    }

    private Map<String, String> params(String contentType, byte[] body) {
        Map<String, String> params = new HashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = headers.replaceAll("(?s).*[;\\s]name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    String fileName = new String(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")
                            .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    uploads.put(fileName, value.getBytes(StandardCharsets.ISO_8859_1));
                    params.put(name + ".name", fileName);
                    params.put(name, String.valueOf(value.length()));
                } else {
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error_code", 0);
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean onRoster(String name, String birth) throws JSONException {
        JSONArray workers = data.getJSONArray("workers");
        for (int i = 0; i < workers.length(); i++) {
            JSONObject worker = workers.getJSONObject(i);
            if (worker.getString("name").equals(name) && worker.getString("birth").equals(birth)) return true;
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private String base32Key() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(alphabet.charAt(random.nextInt(32)));
        return key.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
