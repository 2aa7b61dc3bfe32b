// Stand-in for the app's REST API server, which can't be had here (see docs/api.md): the server's state,
// kept in memory, and every answer computed from it. HTTP plumbing and routing live in ApiServer.
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Store {
    static final ObjectMapper JSON = new ObjectMapper();

    /** Path segment of the emotion lists and of the raters of an item, to the rating letter. */
    private static final Map<String, String> EMOTION_LISTS =
            Map.of("loves", "L", "hates", "H", "wants", "W", "needs", "N", "indifferents", "I");
    private static final Map<String, String> RATERS =
            Map.of("lovers", "L", "haters", "H", "wanters", "W", "needers", "N", "missing", "I");
    private static final DateTimeFormatter SINCE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** An error answer: its status and the body {"errors": {field: [message]}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, List<String>> errors;

        ApiError(int status, Map<String, List<String>> errors) {
            super(status + " " + errors);
            this.status = status;
            this.errors = errors;
        }

        ApiError(int status, String field, String message) {
            this(status, Map.of(field, List.of(message)));
        }
    }

    static final class User {
        final int id;
        String username, email, password, firstName, lastName, bio, gender, county, imageUrl, facebookId;
        String kind; // "brands", "communities" or "people" for the seeded recommended connections
        LocalDate dob;
        boolean optedIn, verified, canUnfollow = true;

        User(int id) { this.id = id; }
    }

    record Follow(int follower, int followed, long created) {}

    static final class Item {
        final int id, ownerId;
        final long created = System.currentTimeMillis();
        String title, description, location, url, price, imageUrl;
        final Map<Integer, String> ratings = new HashMap<>(); // user id -> L, H, W, N or I
        final Set<Integer> boughtBy = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
        int recommendations, reports;

        Item(int id, int ownerId) { this.id = id; this.ownerId = ownerId; }
    }

    record Comment(int id, int userId, String text, long created) {}

    static final class ItemList {
        final int id, ownerId;
        int challengeId, reports;
        String title, description, imageUrl;
        boolean isPublic, group, gift;
        final Set<Integer> itemIds = new LinkedHashSet<>(), recipients = new LinkedHashSet<>(), followers = new HashSet<>();

        ItemList(int id, int ownerId) { this.id = id; this.ownerId = ownerId; }
    }

    /** A recommendation of an item or a list (target) from one user to another. */
    record Rec(int id, int to, int from, int target, long created) {}

    /** A seeded challenge, or a reward when reward is true (old rewards have no "entered"). */
    record Challenge(int id, ObjectNode json, boolean reward, boolean old, Set<Integer> entrants, long created) {}

    record Prize(int id, ObjectNode json, long created) {}

    private enum Items { IDS, OBJECTS, NONE }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private int nextId;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>(); // lower-cased e-mail -> PIN
    private final List<Follow> follows = new ArrayList<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, ItemList> lists = new LinkedHashMap<>();
    private final Map<Integer, Rec> itemRecs = new LinkedHashMap<>(), listRecs = new LinkedHashMap<>();
    private final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    private final Map<Integer, Prize> prizes = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> removedPrizes = new HashMap<>(); // user id -> prize ids
    private final Map<Integer, byte[]> images = new HashMap<>();

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        reset();
    }

    /** Forgets everything and loads seed.json again. */
    void reset() {
        nextId = 1;
        Stream.of(users, tokens, pins, items, lists, itemRecs, listRecs, challenges, prizes, removedPrizes, images)
                .forEach(Map::clear);
        follows.clear();
        JsonNode seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            seed = JSON.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        // A second back: the app sends its last-seen times to the second, so seeded things never
        // share a second with a later look at them.
        long now = System.currentTimeMillis() - 1000;
        for (String kind : List.of("brands", "communities", "people")) {
            for (JsonNode n : seed.path(kind)) {
                User u = newUser();
                u.kind = kind;
                u.username = n.path("username").asText();
                u.firstName = text(n, "first_name");
                u.lastName = text(n, "last_name");
                u.bio = text(n, "bio");
                u.imageUrl = text(n, "image_url");
                u.verified = n.path("verified").asBoolean(false);
                u.canUnfollow = n.path("can_unfollow").asBoolean(true);
            }
        }
        for (String kind : List.of("challenges", "rewards")) {
            for (JsonNode n : seed.path(kind)) {
                ObjectNode json = n.deepCopy();
                boolean old = json.path("old").asBoolean(false);
                json.remove("old");
                int id = nextId++;
                json.put("id", id);
                if (json.get("list_fulfilment_criterion") instanceof ObjectNode criterion) criterion.put("id", nextId++);
                challenges.put(id, new Challenge(id, json, kind.equals("rewards"), old, new HashSet<>(), now));
            }
        }
        for (JsonNode n : seed.path("prizes")) {
            ObjectNode json = n.deepCopy();
            int id = nextId++;
            json.put("id", id);
            json.put("summary", json.path("description").asText()); // MyReward's description key is not fixed: send both
            prizes.put(id, new Prize(id, json, now));
        }
    }

    // ---------------------------------------------------------------- accounts

    User caller(String token) {
        if (token == null || token.isBlank()) throw new ApiError(401, "credentials", "are missing");
        Integer id = tokens.get(token);
        if (id == null) throw new ApiError(401, "credentials", "are invalid");
        return users.get(id);
    }

    ObjectNode signUp(JsonNode b) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String username = trimmed(b, "username"), email = trimmed(b, "email");
        checkUsername(username, null, errors);
        checkEmail(email, null, errors);
        checkNewPassword(text(b, "password"), text(b, "password_confirmation"), errors);
        failOn(errors);
        User u = newUser();
        u.username = username;
        u.email = email;
        u.password = text(b, "password");
        u.firstName = text(b, "first_name");
        u.lastName = text(b, "last_name");
        u.optedIn = b.path("opted_in").asBoolean(false);
        return session(u);
    }

    ObjectNode authenticate(JsonNode b) {
        String name = trimmed(b, "username"), password = text(b, "password");
        User u = name == null ? null
                : findUser(x -> name.equalsIgnoreCase(x.username) || name.equalsIgnoreCase(x.email));
        if (u == null || u.password == null || !u.password.equals(password))
            throw new ApiError(401, "credentials", "are invalid");
        return session(u);
    }

    /** The Facebook token can't be checked here: the user of that Facebook id is found or made. */
    ObjectNode facebookLogin(JsonNode b) {
        String fbId = trimmed(b, "id");
        if (fbId == null || trimmed(b, "token") == null)
            throw new ApiError(422, "facebook_token", "needs an id and a token");
        User u = findUser(x -> fbId.equals(x.facebookId));
        if (u == null) {
            u = newUser();
            u.facebookId = fbId;
            String base = "facebook_" + fbId.replaceAll("\\W", ""), name = base;
            for (int n = 2; findUser(named(name)) != null; n++) name = base + n;
            u.username = name;
        }
        return session(u);
    }

    void signOut(String token) {
        tokens.remove(token);
    }

    /** Keeps a new PIN for that address. No mail is sent: the PIN is printed and kept for pinFor. */
    void forgottenPassword(JsonNode b) {
        String email = trimmed(b, "email");
        User u = email == null ? null : findUser(x -> email.equalsIgnoreCase(x.email));
        if (u == null) throw new ApiError(404, "email", "not found");
        String pin;
        do pin = String.format("%04d", random.nextInt(10000)); while (pins.containsValue(pin));
        pins.put(u.email.toLowerCase(), pin);
        System.out.println("[apiserver] password reset PIN for " + u.email + ": " + pin);
    }

    String pinFor(String email) {
        return email == null ? null : pins.get(email.toLowerCase());
    }

    int reportsOf(boolean list, int id) {
        return list ? list(id).reports : items.get(id).reports;
    }

    ObjectNode resetPassword(JsonNode b) {
        String pin = text(b, "pin_code");
        String email = pins.entrySet().stream().filter(e -> e.getValue().equals(pin))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (email == null) throw new ApiError(422, "pin", "is invalid");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        checkNewPassword(text(b, "password"), text(b, "password_confirmation"), errors);
        failOn(errors);
        User u = findUser(x -> email.equalsIgnoreCase(x.email));
        u.password = text(b, "password");
        pins.remove(email);
        return session(u);
    }

    void changePassword(User me, int pathId, JsonNode b) {
        self(me, pathId);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (me.password == null || !me.password.equals(text(b, "existing_password")))
            add(errors, "existing_password", "is invalid");
        checkNewPassword(text(b, "password"), text(b, "password_confirmation"), errors);
        failOn(errors);
        me.password = text(b, "password");
    }

    ObjectNode user(User me, int id) {
        return userJson(userById(id), me);
    }

    void updateUser(User me, int pathId, JsonNode b) {
        self(me, pathId);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (b.has("username")) checkUsername(trimmed(b, "username"), me, errors);
        if (b.has("email")) checkEmail(trimmed(b, "email"), me, errors);
        LocalDate dob = null;
        if (text(b, "dob") != null) {
            dob = parseDob(b.get("dob"));
            if (dob == null) add(errors, "dob", "is invalid");
        }
        byte[] image = decodeImage(b, errors);
        failOn(errors);
        if (b.has("username")) me.username = trimmed(b, "username");
        if (b.has("email")) me.email = trimmed(b, "email");
        if (b.has("first_name")) me.firstName = text(b, "first_name");
        if (b.has("last_name")) me.lastName = text(b, "last_name");
        if (b.has("county")) me.county = text(b, "county");
        if (b.has("bio")) me.bio = text(b, "bio");
        if (b.has("gender")) me.gender = text(b, "gender");
        if (dob != null) me.dob = dob;
        if (b.has("opted_in")) me.optedIn = b.get("opted_in").asBoolean();
        if (image != null) me.imageUrl = keepImage(image);
    }

    // ---------------------------------------------------------------- people

    List<ObjectNode> searchUsers(User me, String query) {
        String q = query == null ? "" : query.trim().toLowerCase();
        return usersJson(me, u -> u.id != me.id && (q.isEmpty() || Stream
                .of(u.username, u.firstName, u.lastName, fullName(u))
                .anyMatch(s -> s != null && s.toLowerCase().contains(q))));
    }

    List<ObjectNode> followers(User me, int id) {
        userById(id);
        return usersJson(me, u -> follows(u.id, id));
    }

    List<ObjectNode> following(User me, int id) {
        userById(id);
        return usersJson(me, u -> follows(id, u.id));
    }

    List<ObjectNode> mutualFollowers(User me, int pathId) {
        self(me, pathId);
        return usersJson(me, u -> follows(u.id, me.id) && follows(me.id, u.id));
    }

    void follow(User me, int pathId, JsonNode b) {
        self(me, pathId);
        JsonNode target = b.path("follow").path("followed_user_id");
        if (!target.canConvertToInt() || !users.containsKey(target.asInt()))
            throw new ApiError(422, "followed_user_id", "is not a user");
        if (target.asInt() == me.id) throw new ApiError(422, "followed_user_id", "can't be yourself");
        if (!follows(me.id, target.asInt())) follows.add(new Follow(me.id, target.asInt(), System.currentTimeMillis()));
    }

    void unfollow(User me, int pathId, int userId) {
        self(me, pathId);
        follows.removeIf(f -> f.follower() == me.id && f.followed() == userId);
    }

    List<ObjectNode> recommendedConnections(User me, String kind) {
        return usersJson(me, u -> kind.equals(u.kind) && u.id != me.id);
    }

    // ---------------------------------------------------------------- items

    ObjectNode addItem(User me, int pathId, JsonNode b) {
        self(me, pathId);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (trimmed(b, "title") == null) add(errors, "title", "can't be blank");
        String rating = b.has("rating") && !b.get("rating").isNull() ? rating(b, errors) : null;
        Set<ItemList> into = listsToAddTo(me, b, errors);
        byte[] image = decodeImage(b, errors);
        failOn(errors);
        Item i = new Item(nextId++, me.id);
        items.put(i.id, i);
        i.title = trimmed(b, "title");
        i.description = text(b, "description");
        i.location = text(b, "location");
        i.url = text(b, "url");
        i.price = text(b, "price");
        i.imageUrl = image != null ? keepImage(image) : text(b, "image_url");
        if (rating != null) i.ratings.put(me.id, rating);
        into.forEach(l -> l.itemIds.add(i.id));
        return itemJson(i, me);
    }

    ObjectNode item(User me, int id) {
        return itemJson(visibleItem(me, id), me);
    }

    /** Takes the editable fields only: the client PATCHes the whole item (api.md 5.7). */
    void updateItem(User me, int id, JsonNode b) {
        Item i = ownItem(me, id);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (b.has("title") && trimmed(b, "title") == null) add(errors, "title", "can't be blank");
        Set<ItemList> into = b.has("list_ids") ? listsToAddTo(me, b, errors) : null;
        byte[] image = decodeImage(b, errors);
        failOn(errors);
        if (b.has("title")) i.title = trimmed(b, "title");
        if (b.has("description")) i.description = text(b, "description");
        if (b.has("location")) i.location = text(b, "location");
        if (b.has("url")) i.url = text(b, "url");
        if (b.has("price")) i.price = text(b, "price");
        if (image != null) i.imageUrl = keepImage(image);
        else if (text(b, "image_url") != null) i.imageUrl = text(b, "image_url");
        if (into != null) {
            for (ItemList l : lists.values()) {
                if (!canAddTo(me, l)) continue;
                if (into.contains(l)) l.itemIds.add(i.id);
                else l.itemIds.remove(i.id);
            }
        }
    }

    void deleteItem(User me, int id) {
        Item i = ownItem(me, id);
        items.remove(i.id);
        lists.values().forEach(l -> l.itemIds.remove(i.id));
        itemRecs.values().removeIf(r -> r.target() == i.id);
    }

    void rate(User me, int id, JsonNode b) {
        Item i = visibleItem(me, id);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String rating = rating(b, errors);
        failOn(errors);
        i.ratings.put(me.id, rating);
    }

    List<ObjectNode> raters(User me, int id, String name) {
        String rating = RATERS.get(name);
        if (rating == null) throw new ApiError(404, "path", "not found");
        Item i = visibleItem(me, id);
        return usersJson(me, u -> rating.equals(i.ratings.get(u.id)));
    }

    /** Copies the item into lists of the caller: the copy is the caller's own item. */
    void copyItem(User me, int id, JsonNode b) {
        Item source = visibleItem(me, id);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        Set<ItemList> into = listsToAddTo(me, b, errors);
        failOn(errors);
        Item i = new Item(nextId++, me.id);
        items.put(i.id, i);
        i.title = source.title;
        i.description = source.description;
        i.location = source.location;
        i.url = source.url;
        i.price = source.price;
        i.imageUrl = source.imageUrl;
        into.forEach(l -> l.itemIds.add(i.id));
    }

    void recommendItem(User me, int id, JsonNode b) {
        Item i = visibleItem(me, id);
        List<Integer> to = recipients(me, b);
        long now = System.currentTimeMillis();
        for (int userId : to) {
            Rec r = new Rec(nextId++, userId, me.id, i.id, now);
            itemRecs.put(r.id(), r);
        }
        i.recommendations += to.size();
    }

    void buy(User me, int id) {
        visibleItem(me, id).boughtBy.add(me.id);
    }

    void reportItem(User me, int id) {
        visibleItem(me, id).reports++;
    }

    ArrayNode comments(User me, int id) {
        ArrayNode out = JSON.createArrayNode();
        visibleItem(me, id).comments.forEach(c -> out.add(commentJson(c, me)));
        return out;
    }

    ObjectNode postComment(User me, int id, JsonNode b) {
        Item i = visibleItem(me, id);
        String text = trimmed(b, "text");
        if (text == null) throw new ApiError(422, "text", "can't be blank");
        Comment c = new Comment(nextId++, me.id, text, System.currentTimeMillis());
        i.comments.add(c);
        return commentJson(c, me);
    }

    List<ObjectNode> recommendedItems(User me, int pathId) {
        self(me, pathId);
        return itemRecs.values().stream().filter(r -> r.to() == me.id)
                .sorted(Comparator.comparingInt(Rec::id).reversed())
                .map(r -> {
                    Item i = items.get(r.target());
                    ObjectNode o = itemJson(i, me);
                    o.put("item_id", i.id);
                    o.put("id", r.id());
                    o.put("username", users.get(i.ownerId).username);
                    o.put("sender", users.get(r.from()).username);
                    return o;
                }).collect(Collectors.toList());
    }

    void deleteRecommendedItem(User me, int pathId, int recId) {
        self(me, pathId);
        Rec r = itemRecs.get(recId);
        if (r == null || r.to() != me.id) throw new ApiError(404, "recommendation", "not found");
        itemRecs.remove(recId);
    }

    ObjectNode unseenRecommendedItems(User me, int pathId, String since) {
        self(me, pathId);
        long from = since(since);
        return count(itemRecs.values().stream().filter(r -> r.to() == me.id && r.created() >= from).count());
    }

    // ---------------------------------------------------------------- lists

    ObjectNode addList(User me, int pathId, JsonNode b) {
        self(me, pathId);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (trimmed(b, "title") == null) add(errors, "title", "can't be blank");
        byte[] image = decodeImage(b, errors);
        failOn(errors);
        ItemList l = new ItemList(nextId++, me.id);
        lists.put(l.id, l);
        l.title = trimmed(b, "title");
        l.description = text(b, "description");
        l.isPublic = b.path("public").asBoolean(false);
        l.group = b.path("group").asBoolean(false);
        l.gift = b.path("gift").asBoolean(false);
        l.challengeId = b.path("challenge_id").asInt(0);
        if (image != null) l.imageUrl = keepImage(image);
        return listJson(l, me, Items.IDS);
    }

    ObjectNode list(User me, int id) {
        return listJson(visibleList(me, id), me, Items.OBJECTS);
    }

    /** Takes the fields present. user_id, challenge_id and items are always sent as 0, 0, [] and ignored (api.md 5.6). */
    void updateList(User me, int id, JsonNode b) {
        ItemList l = ownList(me, id);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (b.has("title") && trimmed(b, "title") == null) add(errors, "title", "can't be blank");
        byte[] image = decodeImage(b, errors);
        failOn(errors);
        if (b.has("title")) l.title = trimmed(b, "title");
        if (b.has("description")) l.description = text(b, "description");
        if (b.has("public")) l.isPublic = b.get("public").asBoolean();
        if (b.has("group")) l.group = b.get("group").asBoolean();
        if (b.has("gift")) l.gift = b.get("gift").asBoolean();
        if (image != null) l.imageUrl = keepImage(image);
    }

    void deleteList(User me, int id) {
        ItemList l = ownList(me, id);
        lists.remove(l.id);
        listRecs.values().removeIf(r -> r.target() == l.id);
    }

    List<ObjectNode> userLists(User me, int ownerId, boolean simple) {
        userById(ownerId);
        return listsJson(me, l -> l.ownerId == ownerId && canSee(me, l), simple ? Items.IDS : Items.NONE);
    }

    List<ObjectNode> groupLists(User me, int pathId) {
        self(me, pathId);
        return listsJson(me, l -> l.group && l.recipients.contains(me.id), Items.IDS); // shared with me: each can be left
    }

    List<ObjectNode> followedLists(User me, int pathId) {
        self(me, pathId);
        return listsJson(me, l -> l.followers.contains(me.id) && canSee(me, l), Items.IDS);
    }

    /** The owner's items rated so; mine "true" keeps the owner's own items, "false" the others'. */
    List<ObjectNode> emotionList(User me, int ownerId, String name, String mine) {
        String rating = EMOTION_LISTS.get(name);
        if (rating == null) throw new ApiError(404, "path", "not found");
        userById(ownerId);
        return itemsJson(me, i -> rating.equals(i.ratings.get(ownerId))
                && (!"true".equals(mine) || i.ownerId == ownerId)
                && (!"false".equals(mine) || i.ownerId != ownerId));
    }

    void followList(User me, int id) {
        visibleList(me, id).followers.add(me.id);
    }

    void unfollowList(User me, int id) {
        list(id).followers.remove(me.id);
    }

    /** Sends the list to those users; the owner recommending a group list makes them its members. */
    void recommendList(User me, int id, JsonNode b) {
        ItemList l = visibleList(me, id);
        List<Integer> to = recipients(me, b);
        long now = System.currentTimeMillis();
        for (int userId : to) {
            Rec r = new Rec(nextId++, userId, me.id, l.id, now);
            listRecs.put(r.id(), r);
        }
        if (l.group && l.ownerId == me.id) l.recipients.addAll(to);
    }

    /** Leaves the group: the caller is no member and no longer has the list recommended. */
    void optOutOfGroupList(User me, int id) {
        list(id).recipients.remove(me.id);
        listRecs.values().removeIf(r -> r.target() == id && r.to() == me.id);
    }

    void reportList(User me, int id) {
        visibleList(me, id).reports++;
    }

    List<ObjectNode> recommendedLists(User me, int pathId) {
        self(me, pathId);
        return listRecs.values().stream().filter(r -> r.to() == me.id)
                .sorted(Comparator.comparingInt(Rec::id).reversed())
                .map(r -> {
                    ObjectNode o = listJson(lists.get(r.target()), me, Items.OBJECTS);
                    o.put("list_id", r.target());
                    o.put("id", r.id());
                    o.put("sender", users.get(r.from()).username);
                    return o;
                }).collect(Collectors.toList());
    }

    void deleteRecommendedList(User me, int pathId, int recId) {
        self(me, pathId);
        Rec r = listRecs.get(recId);
        if (r == null || r.to() != me.id) throw new ApiError(404, "recommendation", "not found");
        listRecs.remove(recId);
    }

    // ---------------------------------------------------------------- streams

    /** The caller's items and those of the people and lists the caller follows, newest first. */
    List<ObjectNode> myStream(User me) {
        return itemsJson(me, i -> i.ownerId == me.id || follows(me.id, i.ownerId)
                || lists.values().stream().anyMatch(l -> l.followers.contains(me.id) && l.itemIds.contains(i.id)));
    }

    /** Every item the caller may see, newest first. */
    List<ObjectNode> publicStream(User me) {
        return itemsJson(me, i -> true);
    }

    // ---------------------------------------------------------------- challenges, rewards, counts

    List<ObjectNode> challenges(User me, boolean rewards) {
        return challenges.values().stream().filter(c -> c.reward() == rewards).map(c -> {
            ObjectNode o = c.json().deepCopy();
            if (!c.old()) o.put("entered", c.entrants().contains(me.id));
            return o;
        }).collect(Collectors.toList());
    }

    void enterChallenge(User me, int id) {
        Challenge c = challenges.get(id);
        if (c == null) throw new ApiError(404, "challenge", "not found");
        if (c.old()) throw new ApiError(422, "challenge", "is closed");
        if (c.entrants().add(me.id)) { // an entrant gets the challenge's list (the app preselects it by challenge_id)
            ItemList l = new ItemList(nextId++, me.id);
            lists.put(l.id, l);
            l.title = c.json().path("title").asText();
            l.challengeId = id;
        }
    }

    ObjectNode unseenChallenges(String since) {
        long from = since(since);
        return count(challenges.values().stream().filter(c -> !c.reward() && c.created() >= from).count());
    }

    List<ObjectNode> prizes(User me) {
        return myPrizes(me).map(p -> p.json().deepCopy()).collect(Collectors.toList());
    }

    void removePrize(User me, int id) {
        if (myPrizes(me).noneMatch(p -> p.id() == id)) throw new ApiError(404, "prize", "not found");
        removedPrizes.computeIfAbsent(me.id, k -> new HashSet<>()).add(id);
    }

    ObjectNode unseenPrizes(User me, String since) {
        long from = since(since);
        return count(myPrizes(me).filter(p -> p.created() >= from).count());
    }

    ObjectNode unseenFollowers(User me, String since) {
        long from = since(since);
        return count(follows.stream().filter(f -> f.followed() == me.id && f.created() >= from).count());
    }

    byte[] image(int id) {
        byte[] image = images.get(id);
        if (image == null) throw new ApiError(404, "image", "not found");
        return image;
    }

    // ---------------------------------------------------------------- JSON views

    private ObjectNode userJson(User u, User me) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", u.id);
        o.put("username", u.username);
        putIf(o, "first_name", u.firstName);
        putIf(o, "last_name", u.lastName);
        if (u.id == me.id) putIf(o, "email", u.email);
        putIf(o, "image_url", u.imageUrl);
        putIf(o, "bio", u.bio);
        putIf(o, "gender", u.gender);
        putIf(o, "county", u.county);
        if (u.dob != null) o.put("dob", u.dob.toString());
        o.put("verified", u.verified);
        o.put("opted_in", u.optedIn);
        o.put("following", follows(me.id, u.id));
        o.put("follower", follows(u.id, me.id));
        o.put("follower_count", follows.stream().filter(f -> f.followed() == u.id).count());
        o.put("following_count", follows.stream().filter(f -> f.follower() == u.id).count());
        o.put("public_lists_count", lists.values().stream().filter(l -> l.ownerId == u.id && l.isPublic).count());
        o.put("can_unfollow", u.canUnfollow);
        o.put("loved_items_count", ratedBy(u, "L"));
        o.put("hated_items_count", ratedBy(u, "H"));
        o.put("wanted_items_count", ratedBy(u, "W"));
        o.put("needed_items_count", ratedBy(u, "N"));
        return o;
    }

    private ObjectNode itemJson(Item i, User me) {
        User owner = users.get(i.ownerId);
        ObjectNode o = JSON.createObjectNode();
        o.put("id", i.id);
        o.put("title", i.title);
        putIf(o, "description", i.description);
        putIf(o, "location", i.location);
        putIf(o, "url", i.url);
        putIf(o, "image_url", i.imageUrl);
        o.put("price", i.price);
        putIf(o, "rating", i.ratings.get(me.id));
        o.put("user_id", owner.id);
        o.put("owner_name", owner.username);
        putIf(o, "owner_image_url", owner.imageUrl);
        ArrayNode listIds = o.putArray("list_ids");
        listsOf(i).filter(l -> canSee(me, l)).forEach(l -> listIds.add(l.id));
        o.put("bought", i.boughtBy.contains(me.id));
        o.put("loves_count", ratingCount(i, "L"));
        o.put("hates_count", ratingCount(i, "H"));
        o.put("wants_count", ratingCount(i, "W"));
        o.put("needs_count", ratingCount(i, "N"));
        o.put("comments_count", i.comments.size());
        if (!i.comments.isEmpty()) o.set("most_recent_comment", commentJson(i.comments.get(i.comments.size() - 1), me));
        o.put("recommendation_count", String.valueOf(i.recommendations));
        return o;
    }

    private ObjectNode listJson(ItemList l, User me, Items mode) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", l.id);
        o.put("title", l.title);
        putIf(o, "description", l.description);
        putIf(o, "image_url", l.imageUrl);
        o.put("items_count", l.itemIds.size());
        o.put("public", l.isPublic);
        o.put("group", l.group);
        o.put("gift", l.gift);
        o.put("user_id", l.ownerId);
        o.put("username", users.get(l.ownerId).username);
        o.put("challenge_id", l.challengeId);
        if (l.group) { // members of group lists only
            ArrayNode recipients = o.putArray("recommendation_recipients");
            l.recipients.forEach(recipients::add);
        }
        if (mode != Items.NONE) {
            ArrayNode out = o.putArray("items");
            for (int id : l.itemIds) {
                if (mode == Items.IDS) out.add(id);
                else out.add(itemJson(items.get(id), me));
            }
        }
        o.put("following_list", l.followers.contains(me.id));
        o.put("following_owner", follows(me.id, l.ownerId));
        return o;
    }

    private ObjectNode commentJson(Comment c, User me) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", c.id());
        o.put("text", c.text());
        o.set("user", userJson(users.get(c.userId()), me));
        o.put("created_at", Instant.ofEpochMilli(c.created()).toString());
        return o;
    }

    private List<ObjectNode> usersJson(User me, Predicate<User> which) {
        return users.values().stream().filter(which).map(u -> userJson(u, me)).collect(Collectors.toList());
    }

    /** Visible items that match, newest first. */
    private List<ObjectNode> itemsJson(User me, Predicate<Item> which) {
        return items.values().stream().filter(i -> canSee(me, i) && which.test(i))
                .sorted(Comparator.comparingInt((Item i) -> i.id).reversed())
                .map(i -> itemJson(i, me)).collect(Collectors.toList());
    }

    private List<ObjectNode> listsJson(User me, Predicate<ItemList> which, Items mode) {
        return lists.values().stream().filter(which).map(l -> listJson(l, me, mode)).collect(Collectors.toList());
    }

    private static ObjectNode count(long n) {
        return JSON.createObjectNode().put("count", n);
    }

    // ---------------------------------------------------------------- lookups and rules

    private User newUser() {
        User u = new User(nextId++);
        users.put(u.id, u);
        return u;
    }

    private ObjectNode session(User u) {
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, u.id);
        return JSON.createObjectNode().put("token", token).put("user_id", u.id);
    }

    private User findUser(Predicate<User> which) {
        return users.values().stream().filter(which).findFirst().orElse(null);
    }

    private static Predicate<User> named(String username) {
        return u -> username.equalsIgnoreCase(u.username);
    }

    private User userById(int id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "user", "not found");
        return u;
    }

    /** Routes whose user segment names the caller. */
    private static void self(User me, int pathId) {
        if (pathId != me.id) throw new ApiError(403, "user", "is not you");
    }

    private boolean follows(int follower, int followed) {
        return follows.stream().anyMatch(f -> f.follower() == follower && f.followed() == followed);
    }

    private boolean canSee(User me, ItemList l) {
        return l.ownerId == me.id || l.isPublic || (l.group && l.recipients.contains(me.id));
    }

    private static boolean canAddTo(User me, ItemList l) {
        return l.ownerId == me.id || (l.group && l.recipients.contains(me.id));
    }

    private Stream<ItemList> listsOf(Item i) {
        return lists.values().stream().filter(l -> l.itemIds.contains(i.id));
    }

    /** Owners see their items; others those in no list, in a list they may see, or recommended to them. */
    private boolean canSee(User me, Item i) {
        return i.ownerId == me.id || listsOf(i).findAny().isEmpty() || listsOf(i).anyMatch(l -> canSee(me, l))
                || itemRecs.values().stream().anyMatch(r -> r.target() == i.id && r.to() == me.id);
    }

    private Item visibleItem(User me, int id) {
        Item i = items.get(id);
        if (i == null) throw new ApiError(404, "item", "not found");
        if (!canSee(me, i)) throw new ApiError(403, "item", "is private");
        return i;
    }

    private Item ownItem(User me, int id) {
        Item i = visibleItem(me, id);
        if (i.ownerId != me.id) throw new ApiError(403, "item", "is not yours");
        return i;
    }

    private ItemList list(int id) {
        ItemList l = lists.get(id);
        if (l == null) throw new ApiError(404, "list", "not found");
        return l;
    }

    private ItemList visibleList(User me, int id) {
        ItemList l = list(id);
        if (!canSee(me, l)) throw new ApiError(403, "list", "is private");
        return l;
    }

    private ItemList ownList(User me, int id) {
        ItemList l = list(id);
        if (l.ownerId != me.id) throw new ApiError(403, "list", "is not yours");
        return l;
    }

    /** The lists named by list_ids, each one the caller may add items to. */
    private Set<ItemList> listsToAddTo(User me, JsonNode b, Map<String, List<String>> errors) {
        Set<ItemList> out = new LinkedHashSet<>();
        for (JsonNode id : b.path("list_ids")) {
            ItemList l = lists.get(id.asInt());
            if (l == null || !canAddTo(me, l)) add(errors, "list_ids", "has a list you can't add to: " + id.asText());
            else out.add(l);
        }
        return out;
    }

    /** The users named by user_ids (other than the caller). */
    private List<Integer> recipients(User me, JsonNode b) {
        List<Integer> out = new ArrayList<>();
        for (JsonNode id : b.path("user_ids")) {
            if (!id.canConvertToInt() || !users.containsKey(id.asInt()))
                throw new ApiError(422, "user_ids", "has an unknown user: " + id.asText());
            if (id.asInt() != me.id && !out.contains(id.asInt())) out.add(id.asInt());
        }
        if (out.isEmpty()) throw new ApiError(422, "user_ids", "can't be empty");
        return out;
    }

    private Stream<Prize> myPrizes(User me) {
        Set<Integer> removed = removedPrizes.getOrDefault(me.id, Set.of());
        return prizes.values().stream().filter(p -> !removed.contains(p.id()));
    }

    private long ratedBy(User u, String rating) {
        return items.values().stream().filter(i -> rating.equals(i.ratings.get(u.id))).count();
    }

    private static long ratingCount(Item i, String rating) {
        return i.ratings.values().stream().filter(rating::equals).count();
    }

    private void checkUsername(String username, User me, Map<String, List<String>> errors) {
        User other = username == null ? null : findUser(named(username));
        if (username == null) add(errors, "username", "can't be blank");
        else if (other != null && other != me) add(errors, "username", "has already been taken");
    }

    private void checkEmail(String email, User me, Map<String, List<String>> errors) {
        User other = email == null ? null : findUser(u -> email.equalsIgnoreCase(u.email));
        if (email == null) add(errors, "email", "can't be blank");
        else if (!email.matches("[^@\\s]+@[^@\\s]+")) add(errors, "email", "is invalid");
        else if (other != null && other != me) add(errors, "email", "has already been taken");
    }

    private static void checkNewPassword(String password, String confirmation, Map<String, List<String>> errors) {
        if (password == null || password.isBlank()) add(errors, "password", "can't be blank");
        else if (!password.equals(confirmation)) add(errors, "password_confirmation", "doesn't match Password");
    }

    private static String rating(JsonNode b, Map<String, List<String>> errors) {
        String r = trimmed(b, "rating");
        r = r == null ? null : r.toUpperCase();
        if (r == null || !List.of("L", "H", "W", "N", "I").contains(r)) {
            add(errors, "rating", "is not one of L, H, W, N, I");
            return null;
        }
        return r;
    }

    /** Accepts "yyyy-MM-dd" and anything starting so (the client sends "yyyy-MM-dd'T'12:00'Z'"), or epoch millis. */
    private static LocalDate parseDob(JsonNode n) {
        if (n.isNumber()) return Instant.ofEpochMilli(n.asLong()).atZone(ZoneOffset.UTC).toLocalDate();
        String s = n.asText().trim();
        try {
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The base64 "image" of a body, or null when there is none. */
    private static byte[] decodeImage(JsonNode b, Map<String, List<String>> errors) {
        String s = text(b, "image");
        if (s == null || s.isBlank()) return null;
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            add(errors, "image", "is not base64");
            return null;
        }
    }

    /** Keeps the image and gives the URL it is served at. */
    private String keepImage(byte[] image) {
        int id = nextId++;
        images.put(id, image);
        return baseUrl + "/images/" + id + ".jpg";
    }

    /** The time of a since= parameter ("yyyy-MM-dd'T'HH:mm:ssZ"); no parameter counts everything. */
    private static long since(String s) {
        if (s == null || s.isBlank()) return Long.MIN_VALUE;
        String t = s.trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(t, SINCE).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(t).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                throw new ApiError(422, "since", "is invalid");
            }
        }
    }

    private static String fullName(User u) {
        return (u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName);
    }

    private static String text(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    /** The trimmed text, or null when missing or blank. */
    private static String trimmed(JsonNode n, String key) {
        String s = text(n, key);
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static void putIf(ObjectNode o, String key, String value) {
        if (value != null) o.put(key, value);
    }

    private static void add(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    private static void failOn(Map<String, List<String>> errors) {
        if (!errors.isEmpty()) throw new ApiError(422, errors);
    }
}
