package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the app's server, which can't be had here: it serves the paths of the app's
 * string resources from a data file (the app document, the promo message and the users), and
 * keeps in memory the devices, log-ins, mailing list addresses and Facebook users it is sent.
 * Run: AppServer PORT DATA_FILE
 */
public class AppServer {
    public final Set<String> devices = Collections.synchronizedSet(new HashSet<String>());
    public final List<String> mailingList = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, JSONObject> facebookUsers = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private final JSONObject data;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("AppServer listening on http://localhost:" + args[0] + "/");
    }

    public static AppServer start(int port, String dataFile) throws IOException, JSONException {
        return new AppServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    private AppServer(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/");
                int status = 200;
                JSONObject answer;
                try {
                    Map<String, String> form = readForm(exchange);
                    if (path.length == 3 && path[1].equals("api") && path[2].equals("mailinglist")) {
                        answer = registerEmail(form.get("email"));
                    } else if (path.length == 4 && path[1].equals("api") && path[3].equals(data.getString("app_id"))) {
                        answer = answer(path[2], form);
                    } else {
                        answer = null;
                    }
                } catch (JSONException mException) {
                    answer = null;
                }
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject();
                } else if (answer.has("error")) {
                    status = 400;
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject answer(String action, Map<String, String> form) throws JSONException {
        String device = form.get("appsbuilderid");
        switch (action) {
            case "app":
                return data.getJSONObject("app");
            case "promo":
                return new JSONObject().put("message", data.optString("promo"));
            case "device":
                if (device == null || device.isEmpty())
                    return new JSONObject().put("error", "no device id");
                devices.add(device);
                return new JSONObject().put("device", device);
            case "login":
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.getString("email").equals(form.get("email")) && user.getString("password").equals(form.get("password"))) {
                        if (device != null)
                            sessions.put(device, user.getString("email"));
                        return new JSONObject().put("user_profile", user.getJSONObject("user_profile"));
                    }
                }
                return new JSONObject().put("error", "wrong email or password");
            case "logout":
                return new JSONObject().put("logged_out", device == null ? null : sessions.remove(device));
            case "facebook":
                String token = form.get("token");
                if (token == null || token.isEmpty())
                    return new JSONObject().put("error", "no token");
                JSONObject profile;
                synchronized (facebookUsers) {
                    profile = facebookUsers.get(token);
                    if (profile == null) {
                        profile = new JSONObject().put("id", "fb" + (facebookUsers.size() + 1)).put("source", "facebook");
                        facebookUsers.put(token, profile);
                    }
                }
                return new JSONObject().put("user_profile", profile);
            default:
                return null;
        }
    }

    private JSONObject registerEmail(String email) throws JSONException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return new JSONObject().put("error", "invalid email");
        if (!mailingList.contains(email))
            mailingList.add(email);
        return new JSONObject().put("registered", email);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
