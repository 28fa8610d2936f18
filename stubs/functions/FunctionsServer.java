// Stand-in for the app's functions server (R.string.FUNCTIONS_ROOT), which cannot be reached here.
// A small HTTP server on 127.0.0.1 answering POST /users/graphql, /organisations/graphql and
// /forms/graphql for the four queries managers/NetworkController.java sends, from the plain files
// functions/users.json, functions/organisations.json and functions/forms/*.json on the class path.
package functions;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionsServer {

    private static final String TOKEN_PREFIX = "Bearer stub-token:";

    private static final String USER_QUERY = "query{get{email id name organisation}}";
    private static final String ORGANISATION_QUERY = "query{get{name}}";
    private static final String FORM_LIST_QUERY = "query{list{name id status updated}}";
    private static final Pattern FORM_GET_QUERY = Pattern.compile("query\\{get\\(id:(\\d+)\\)\\{.*\\}\\}");

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }

        int port = Integer.parseInt(System.getProperty("stubs.functions.port", "8089"));
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/users/graphql", exchange -> handle(exchange, "users"));
        httpServer.createContext("/organisations/graphql", exchange -> handle(exchange, "organisations"));
        httpServer.createContext("/forms/graphql", exchange -> handle(exchange, "forms"));
        httpServer.start();
        server = httpServer;
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }

        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange, String service) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("Only POST is served"));
                return;
            }

            // The token is "stub-token:" + uid, as the auth stand-in gives it.
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)
                    || authorization.length() == TOKEN_PREFIX.length()) {
                reply(exchange, 401, error("Missing or malformed token"));
                return;
            }
            String uid = authorization.substring(TOKEN_PREFIX.length());

            JsonObject request = new Gson().fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String query = request == null || !request.has("query") ? "" : request.get("query").getAsString();

            JsonObject user = readJson("functions/users.json").getAsJsonObject().getAsJsonObject(uid);
            Matcher formGet = FORM_GET_QUERY.matcher(query);

            JsonObject data = new JsonObject();
            if (service.equals("users") && query.equals(USER_QUERY)) {
                // An unknown user gives a null "get", which the app reads as a deleted user.
                data.add("get", user == null ? JsonNull.INSTANCE : user);
            }
            else if (user == null) {
                reply(exchange, 401, error("Unknown user"));
                return;
            }
            else if (service.equals("organisations") && query.equals(ORGANISATION_QUERY)) {
                String orgId = user.get("organisation").getAsString();
                JsonElement organisation = readJson("functions/organisations.json").getAsJsonObject().get(orgId);
                data.add("get", organisation == null ? JsonNull.INSTANCE : organisation);
            }
            else if (service.equals("forms") && query.equals(FORM_LIST_QUERY)) {
                data.add("list", listForms());
            }
            else if (service.equals("forms") && formGet.matches()) {
                data.add("get", getForm(formGet.group(1)));
            }
            else {
                reply(exchange, 400, error("Unsupported query: " + query));
                return;
            }

            JsonObject response = new JsonObject();
            response.add("data", data);
            reply(exchange, 200, response);
        } catch (Exception e) {
            reply(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * One entry per form file named in functions/forms/index.json, with the four listed keys.
     */
    private static JsonArray listForms() throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement id : readJson("functions/forms/index.json").getAsJsonArray()) {
            JsonObject form = readJson("functions/forms/" + id.getAsString() + ".json").getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.add("name", form.get("name"));
            entry.add("id", form.get("id"));
            entry.add("status", form.get("status"));
            entry.add("updated", form.get("updated"));
            list.add(entry);
        }
        return list;
    }

    /**
     * The form file with resources and body sent as JSON strings; null for an unknown id.
     */
    private static JsonElement getForm(String id) throws IOException {
        InputStream in = FunctionsServer.class.getClassLoader().getResourceAsStream("functions/forms/" + id + ".json");
        if (in == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject file = parse(in).getAsJsonObject();
        JsonObject form = new JsonObject();
        form.add("id", file.get("id"));
        form.add("name", file.get("name"));
        form.add("status", file.get("status"));
        form.add("updated", file.get("updated"));
        form.addProperty("resources", file.get("resources").toString());
        form.addProperty("body", file.get("body").toString());
        return form;
    }

    private static JsonElement readJson(String path) throws IOException {
        InputStream in = FunctionsServer.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Missing stub data file " + path);
        }
        return parse(in);
    }

    private static JsonElement parse(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonElement.class);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject response = new JsonObject();
        response.add("errors", errors);
        return response;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
