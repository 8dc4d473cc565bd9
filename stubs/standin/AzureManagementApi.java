// STAND-IN for the Azure management API, which cannot be reached here. A plain local HTTP server that
// answers each GET or POST with a JSON file of the folder it was started with:
//   <folder>/<request path>.json          e.g. POST /subscriptions/s1/.../factories/df1/queryPipelineRuns
//                                         is answered with <folder>/subscriptions/s1/.../factories/df1/queryPipelineRuns.json
//   <folder>/<request path>.<token>.json  the page that the request's page token names: the $skiptoken
//                                         query parameter (of a nextLink) or the continuationToken of a POST body
// A $filter holding "status eq 'X'" keeps only the "value" items whose properties.status is X; the rest of
// the query (api-version, other filter terms, $orderby, $top) and the bearer token are not looked at. A
// path with no file answers 404 with an Azure error body. Each request is kept in `requests`.
// Start: java -cp <classes and the org.json jar> standin.AzureManagementApi <port> <folder>
// The collectors use it when the server-config row am.azure.management.api.host is http://127.0.0.1:<port>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureManagementApi {

    private static final Pattern STATUS_FILTER = Pattern.compile("status eq '([^']*)'");

    /** Each request served, in order: method, path, decoded query and body */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File folder;

    public AzureManagementApi(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + query + " " + body);

        String token = query.get("$skiptoken");
        if (token == null && body.startsWith("{")) {
            token = new JSONObject(body).optString("continuationToken", null);
        }
        File file = new File(folder, path + (token != null ? "." + token : "") + ".json");
        if (!file.isFile()) {
            answer(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "ResourceNotFound")
                    .put("message", "The resource " + path + " was not found.")).toString());
            return;
        }
        String json = Files.readString(file.toPath());
        Matcher status = STATUS_FILTER.matcher(query.getOrDefault("$filter", ""));
        if (status.find()) {
            JSONObject page = new JSONObject(json);
            JSONArray kept = new JSONArray();
            for (Object item : page.getJSONArray("value")) {
                if (status.group(1).equalsIgnoreCase(((JSONObject) item).getJSONObject("properties").optString("status"))) {
                    kept.put(item);
                }
            }
            json = page.put("value", kept).toString();
        }
        answer(exchange, 200, json);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AzureManagementApi api = new AzureManagementApi(Integer.parseInt(args[0]), new File(args[1]));
        api.start();
        System.out.println("Azure management API stand-in on port " + api.getPort() + ", serving " + args[1]);
    }
}
