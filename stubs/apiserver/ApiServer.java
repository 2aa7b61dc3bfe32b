// Stand-in for the app's REST API server, which can't be had here (see docs/api.md): HTTP plumbing and routing
// on the JDK's HttpServer. The state and the answers live in Store; the seeded data in seed.json.
package apiserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Run: {@code mvn -o -q compile exec:java -Dexec.mainClass=apiserver.ApiServer -Dapi.port=8480}.
 * In tests: {@code ApiServer s = ApiServer.start(8480); ... s.pinFor(email); s.reset(); s.stop();}
 */
public final class ApiServer {
    private static final int PAGE_SIZE = 20;

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.getInteger("api.port", 8480));
        System.out.println("[apiserver] API stand-in listening on " + server.baseUrl());
    }

    /** Starts a server with fresh seeded state on that port (0 picks a free one). */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    /** The forgotten-password PIN kept for that e-mail address, or null. */
    public String pinFor(String email) {
        synchronized (store) {
            return store.pinFor(email);
        }
    }

    /** How often the list, or else the item, with that id was reported. */
    public int reportsOf(boolean list, int id) {
        synchronized (store) {
            return store.reportsOf(list, id);
        }
    }

    /** Forgets all users, items, lists, ... and loads the seed again. */
    public void reset() {
        synchronized (store) {
            store.reset();
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        try {
            store = new Store(baseUrl());
        } catch (RuntimeException e) {
            http.stop(0);
            throw e;
        }
        defineRoutes();
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- routes (docs/api.md section 6)

    private void defineRoutes() {
        Store s = store;
        // accounts
        open("POST", "/users", r -> reply(201, s.signUp(r.body("user"))));
        open("POST", "/authenticate", r -> ok(s.authenticate(r.body())));
        open("POST", "/facebook_authenticate", r -> ok(s.facebookLogin(r.body("facebook_token"))));
        open("POST", "/forgotten_password", r -> { s.forgottenPassword(r.body()); return noContent(); });
        open("POST", "/change_password", r -> ok(s.resetPassword(r.body())));
        open("GET", "/images/*", r -> image(s.image(imageId(r.word(0)))));
        auth("DELETE", "/sign_out", r -> { s.signOut(r.token); return noContent(); });
        auth("GET", "/users", r -> page(r, s.searchUsers(r.me, r.query("query"))));
        auth("GET", "/users/{}", r -> ok(s.user(r.me, r.id(0))));
        auth("PATCH", "/users/{}", r -> { s.updateUser(r.me, r.id(0), r.body("user")); return noContent(); });
        auth("PATCH", "/users/{}/change_password", r -> { s.changePassword(r.me, r.id(0), r.body()); return noContent(); });
        // people
        auth("GET", "/users/{}/followers", r -> page(r, s.followers(r.me, r.id(0))));
        auth("GET", "/users/{}/following", r -> page(r, s.following(r.me, r.id(0))));
        auth("GET", "/users/{}/mutual_followers", r -> page(r, s.mutualFollowers(r.me, r.id(0))));
        auth("POST", "/users/{}/follows", r -> { s.follow(r.me, r.id(0), r.body()); return noContent(); });
        auth("DELETE", "/users/{}/follows/{}", r -> { s.unfollow(r.me, r.id(0), r.id(1)); return noContent(); });
        // items
        auth("POST", "/users/{}/items", r -> reply(201, s.addItem(r.me, r.id(0), r.body("item"))));
        auth("GET", "/users/{}/items/{}", r -> ok(s.item(r.me, r.id(1))));
        auth("PATCH", "/users/{}/items/{}", r -> { s.updateItem(r.me, r.id(1), r.body("item")); return noContent(); });
        auth("DELETE", "/users/{}/items/{}", r -> { s.deleteItem(r.me, r.id(1)); return noContent(); });
        auth("POST", "/users/{}/items/{}/rate", r -> { s.rate(r.me, r.id(1), r.body()); return noContent(); });
        auth("POST", "/users/{}/items/{}/copy_to_my_lists", r -> { s.copyItem(r.me, r.id(1), r.body()); return noContent(); });
        auth("POST", "/users/{}/items/{}/recommend", r -> { s.recommendItem(r.me, r.id(1), r.body()); return noContent(); });
        auth("PATCH", "/users/{}/items/{}/bought", r -> { s.buy(r.me, r.id(1)); return noContent(); });
        auth("POST", "/users/{}/items/{}/report", r -> { s.reportItem(r.me, r.id(1)); return noContent(); });
        auth("GET", "/users/{}/items/{}/comments", r -> ok(s.comments(r.me, r.id(1))));
        auth("POST", "/users/{}/items/{}/comments", r -> reply(201, s.postComment(r.me, r.id(1), r.body("comment"))));
        auth("GET", "/users/{}/items/{}/*", r -> page(r, s.raters(r.me, r.id(1), r.word(0))));
        auth("GET", "/users/{}/recommended_items/count", r -> ok(s.unseenRecommendedItems(r.me, r.id(0), r.query("since"))));
        auth("GET", "/users/{}/recommended_items", r -> page(r, s.recommendedItems(r.me, r.id(0))));
        auth("DELETE", "/users/{}/recommended_items/{}", r -> { s.deleteRecommendedItem(r.me, r.id(0), r.id(1)); return noContent(); });
        auth("GET", "/users/{}/recommended_lists", r -> page(r, s.recommendedLists(r.me, r.id(0))));
        auth("DELETE", "/users/{}/recommended_lists/{}", r -> { s.deleteRecommendedList(r.me, r.id(0), r.id(1)); return noContent(); });
        // lists
        auth("POST", "/users/{}/lists", r -> {
            ObjectNode list = s.addList(r.me, r.id(0), r.body("list"));
            return new Reply(201, list, null, Map.of("Location", baseUrl() + "/users/" + r.id(0) + "/lists/" + list.get("id")));
        });
        auth("GET", "/users/{}/lists", r -> page(r, s.userLists(r.me, r.id(0), "simple".equals(r.query("type")))));
        auth("GET", "/users/{}/lists/group", r -> page(r, s.groupLists(r.me, r.id(0))));
        auth("GET", "/users/{}/lists/{}", r -> ok(s.list(r.me, r.id(1))));
        auth("PATCH", "/users/{}/lists/{}", r -> { s.updateList(r.me, r.id(1), r.body("list")); return noContent(); });
        auth("DELETE", "/users/{}/lists/{}", r -> { s.deleteList(r.me, r.id(1)); return noContent(); });
        auth("GET", "/users/{}/lists/*", r -> page(r, s.emotionList(r.me, r.id(0), r.word(0), r.query("mine"))));
        auth("GET", "/users/{}/followed_lists", r -> page(r, s.followedLists(r.me, r.id(0))));
        auth("POST", "/users/{}/lists/{}/follow", r -> { s.followList(r.me, r.id(1)); return noContent(); });
        auth("DELETE", "/users/{}/lists/{}/follow", r -> { s.unfollowList(r.me, r.id(1)); return noContent(); });
        auth("POST", "/users/{}/lists/{}/recommend", r -> { s.recommendList(r.me, r.id(1), r.body()); return noContent(); });
        auth("DELETE", "/users/{}/lists/{}/recommend", r -> { s.optOutOfGroupList(r.me, r.id(1)); return noContent(); });
        auth("POST", "/users/{}/lists/{}/report", r -> { s.reportList(r.me, r.id(1)); return noContent(); });
        // streams and recommended connections
        auth("GET", "/home_stream", r -> page(r, s.myStream(r.me)));
        auth("GET", "/home_stream/public", r -> page(r, s.publicStream(r.me)));
        auth("GET", "/recommended_brands", r -> page(r, s.recommendedConnections(r.me, "brands")));
        auth("GET", "/recommended_communities", r -> page(r, s.recommendedConnections(r.me, "communities")));
        auth("GET", "/recommended_people", r -> page(r, s.recommendedConnections(r.me, "people")));
        // challenges, rewards, counts
        auth("GET", "/challenges", r -> page(r, s.challenges(r.me, false)));
        auth("GET", "/challenges/count", r -> ok(s.unseenChallenges(r.query("since"))));
        auth("POST", "/challenges/{}/entries", r -> { s.enterChallenge(r.me, r.id(0)); return noContent(); });
        auth("GET", "/rewards", r -> page(r, s.challenges(r.me, true)));
        auth("GET", "/prizes", r -> page(r, s.prizes(r.me)));
        auth("GET", "/prizes/count", r -> ok(s.unseenPrizes(r.me, r.query("since"))));
        auth("DELETE", "/prizes/{}", r -> { s.removePrize(r.me, r.id(0)); return noContent(); });
        auth("GET", "/follows/count", r -> ok(s.unseenFollowers(r.me, r.query("since"))));
    }

    // ---------------------------------------------------------------- plumbing

    private interface Handler {
        Reply handle(Req r);
    }

    /** A path pattern: "{}" matches a decimal id, "*" any one segment; the first matching route wins. */
    private record Route(String method, String[] pattern, boolean open, Handler handler) {}

    private record Reply(int status, JsonNode json, byte[] image, Map<String, String> headers) {}

    private void open(String method, String path, Handler h) {
        routes.add(new Route(method, path.substring(1).split("/"), true, h));
    }

    private void auth(String method, String path, Handler h) {
        routes.add(new Route(method, path.substring(1).split("/"), false, h));
    }

    private static Reply reply(int status, JsonNode json) {
        return new Reply(status, json, null, Map.of());
    }

    private static Reply ok(JsonNode json) {
        return reply(200, json);
    }

    private static Reply noContent() {
        return reply(204, null);
    }

    private static Reply image(byte[] bytes) {
        return new Reply(200, null, bytes, Map.of());
    }

    /** One page (page=N from 1) of the whole result; X-Pagination-Count is the total. */
    private static Reply page(Req r, List<ObjectNode> all) {
        int page = 1;
        try {
            if (r.query("page") != null) page = Math.max(1, Integer.parseInt(r.query("page").trim()));
        } catch (NumberFormatException e) {
            throw new Store.ApiError(422, "page", "is not a number");
        }
        ArrayNode out = Store.JSON.createArrayNode();
        long from = (long) (page - 1) * PAGE_SIZE;
        for (long i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) out.add(all.get((int) i));
        return new Reply(200, out, null, Map.of("X-Pagination-Count", String.valueOf(all.size())));
    }

    private static int imageId(String name) {
        try {
            return Integer.parseInt(name.replaceFirst("\\.jpg$", ""));
        } catch (NumberFormatException e) {
            throw new Store.ApiError(404, "image", "not found");
        }
    }

    /** One request: its path parts matched by "{}" (ids) and "*" (words), query, body and caller. */
    private static final class Req {
        final String method, token;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final List<Integer> ids = new ArrayList<>();
        final List<String> words = new ArrayList<>();
        Store.User me;
        private JsonNode json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            segments = path.replaceAll("^/+|/+$", "").split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
            token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            body = ex.getRequestBody().readAllBytes();
        }

        boolean matches(Route route) {
            ids.clear();
            words.clear();
            if (!route.method().equals(method) || route.pattern().length != segments.length) return false;
            for (int i = 0; i < segments.length; i++) {
                String p = route.pattern()[i], s = segments[i];
                if (p.equals("{}") && s.matches("[0-9]{1,9}")) ids.add(Integer.parseInt(s));
                else if (p.equals("*")) words.add(s);
                else if (!p.equals(s)) return false;
            }
            return true;
        }

        int id(int n) { return ids.get(n); }

        String word(int n) { return words.get(n); }

        String query(String key) { return query.get(key); }

        /** The JSON body; an empty body (sent by several POSTs and PATCHes) is an empty object. */
        JsonNode body() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8);
                try {
                    json = text.isBlank() ? Store.JSON.createObjectNode() : Store.JSON.readTree(text);
                } catch (JsonProcessingException e) {
                    throw new Store.ApiError(422, "JSON", "is not valid JSON");
                }
                if (!json.isObject()) throw new Store.ApiError(422, "JSON", "must be an object");
            }
            return json;
        }

        /** The object under that key of a body wrapped by hand, e.g. {"user": {...}}. */
        JsonNode body(String wrapper) {
            JsonNode inner = body().get(wrapper);
            return inner != null && inner.isObject() ? inner : Store.JSON.createObjectNode();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                reply = dispatch(r);
            }
        } catch (Store.ApiError e) {
            reply = errorReply(e.status, e.errors);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = errorReply(500, Map.of("server", List.of(String.valueOf(e))));
        }
        try {
            byte[] bytes = reply.image() != null ? reply.image()
                    : reply.json() != null ? Store.JSON.writeValueAsBytes(reply.json()) : null;
            ex.getResponseHeaders().set("Content-Type", reply.image() != null ? "image/jpeg" : "application/json; charset=utf-8");
            reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(reply.status(), bytes == null ? -1 : bytes.length);
            if (bytes != null) ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Req r) {
        for (Route route : routes) {
            if (!r.matches(route)) continue;
            if (!route.open()) r.me = store.caller(r.token);
            return route.handler().handle(r);
        }
        throw new Store.ApiError(404, "path", "not found: " + r.method + " /" + String.join("/", r.segments));
    }

    private static Reply errorReply(int status, Map<String, List<String>> errors) {
        ObjectNode body = Store.JSON.createObjectNode();
        body.set("errors", Store.JSON.valueToTree(new LinkedHashMap<>(errors)));
        return reply(status, body);
    }
}
