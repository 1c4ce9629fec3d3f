// Stand-in for the AWS services the library uses, which can't be had here: Cognito Identity's
// sign-in (GetId, GetCredentialsForIdentity) and a small in-memory DynamoDB (GetItem, UpdateItem,
// PutItem, on tables made with createTable), on 127.0.0.1 at the given port. The SDK reaches it through its regions override
// (the system property com.amazonaws.regions.RegionUtils.fileOverride naming a regions file whose
// us-east-2 endpoints are this server). Request signatures are not checked.
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AwsServer implements AutoCloseable {

    private final HttpServer server;
    /** Table name, then the item's key attributes as JSON, then the item. */
    private final Map<String, Map<String, JsonObject>> tables = new ConcurrentHashMap<>();
    /** Table name, then the names of its key attributes, learnt from the requests' keys. */
    private final Map<String, JsonObject> keySchemas = new ConcurrentHashMap<>();

    public AwsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject request = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject response = new JsonObject();
        int status = 200;
        String operation = target.substring(target.indexOf('.') + 1);
        if (request.has("TableName") && !tables.containsKey(request.get("TableName").getAsString())) {
            operation = "ResourceNotFound";
        }
        switch (operation) {
            case "GetId":
                response.addProperty("IdentityId", "us-east-2:" + UUID.randomUUID());
                break;
            case "GetCredentialsForIdentity":
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "STANDIN" + UUID.randomUUID().toString().substring(0, 8));
                credentials.addProperty("SecretKey", UUID.randomUUID().toString());
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                response.add("IdentityId", request.get("IdentityId"));
                response.add("Credentials", credentials);
                break;
            case "GetItem":
                JsonObject found = table(request).get(keyOf(request, request.getAsJsonObject("Key")));
                if (found != null) {
                    response.add("Item", found);
                }
                break;
            case "UpdateItem":
                JsonObject key = request.getAsJsonObject("Key");
                String itemKey = keyOf(request, key);
                // Changes go to a copy that is stored whole, so a reader sees no item or all of the change.
                JsonObject item = copy(table(request).getOrDefault(itemKey, key));
                if (request.has("AttributeUpdates")) {
                    for (Map.Entry<String, JsonElement> update : request.getAsJsonObject("AttributeUpdates").entrySet()) {
                        JsonObject change = update.getValue().getAsJsonObject();
                        if (change.has("Action") && "DELETE".equals(change.get("Action").getAsString())) {
                            item.remove(update.getKey());
                        } else {
                            item.add(update.getKey(), change.get("Value"));
                        }
                    }
                }
                table(request).put(itemKey, item);
                response.add("Attributes", item);
                break;
            case "PutItem":
                JsonObject newItem = request.getAsJsonObject("Item");
                table(request).put(keyOf(request, newItem), newItem);
                break;
            case "ResourceNotFound":
                status = 400;
                response.addProperty("__type", "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException");
                response.addProperty("message", "Requested resource not found");
                break;
            default:
                status = 400;
                response.addProperty("__type", "UnknownOperationException");
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, JsonObject> table(JsonObject request) {
        return tables.get(request.get("TableName").getAsString());
    }

    public void createTable(String table) {
        tables.putIfAbsent(table, new ConcurrentHashMap<>());
    }

    /** The item's key attributes, as the table's key schema names them, as JSON. */
    private String keyOf(JsonObject request, JsonObject attributes) {
        String table = request.get("TableName").getAsString();
        if (request.has("Key")) {
            keySchemas.putIfAbsent(table, request.getAsJsonObject("Key"));
        }
        JsonObject key = new JsonObject();
        for (Map.Entry<String, JsonElement> keyAttribute : keySchemas.getOrDefault(table, attributes).entrySet()) {
            key.add(keyAttribute.getKey(), attributes.get(keyAttribute.getKey()));
        }
        return key.toString();
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    /** Stores an item as PutItem would, making the table; the key attribute sets its key. */
    public void putItem(String table, String keyAttribute, String itemJson) {
        createTable(table);
        JsonObject item = new JsonParser().parse(itemJson).getAsJsonObject();
        JsonObject key = new JsonObject();
        key.add(keyAttribute, item.get(keyAttribute));
        keySchemas.putIfAbsent(table, key);
        tables.get(table).put(key.toString(), item);
    }

    /** The item whose string key attribute has the given value, or null. */
    public JsonObject getItem(String table, String keyAttribute, String keyValue) {
        JsonObject key = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("S", keyValue);
        key.add(keyAttribute, value);
        return tables.getOrDefault(table, Map.of()).get(key.toString());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
