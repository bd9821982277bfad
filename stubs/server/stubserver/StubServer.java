/*
 * Stand-in for the three outside servers the app talks to, served by one small local HTTP server:
 * - the app's backend (ApiClient.apiUrl): the paths of ApiClient.UserService under /api/v1/;
 * - its ad service (ApiClient.adsApiUrl): the paths of ApiClient.AdsService under /api/, plus api/skip-ad;
 * - the realtime database read through FirebaseDatabase, in the shape of its REST interface:
 *   GET /<path>.json answers the JSON value at that path (null when absent), PUT /<path>.json replaces it.
 * A plain stand-in, not the real services: all state is in memory and starts from data.json (the database
 * tree, the ads and the ad categories). Users, entries and ad events exist only once they are sent. The mail
 * a real backend would send (the account number) is printed to System.out.
 *
 * Database tree: "lottery" is the current lottery; drawn lotteries sit under "lotteries/<id>" with their
 * "winning_numbers". The backend reads both on every request, so the previous lottery is always
 * lotteries/<id of "lottery" - 1>, and a PUT of /lottery.json changes what the backend uses.
 * The start_date query of get/user/selected_numbers is accepted and not used.
 *
 * By hand: java -cp <gson jar>:stubs/server stubs/server/stubserver/StubServer.java [port, default 8080]
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

public class StubServer {

    /** Entries hold nine numbers, each from 1 to HIGHEST_NUMBER. */
    private static final int HIGHEST_NUMBER = 50;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The keys User.fromJson reads at the root of the user answer and inside its "device" object. */
    private static final String[] USER_KEYS = {"first_name", "last_name", "gender", "date_of_birth", "email",
            "lat", "lang", "country", "country_code"};
    private static final String[] DEVICE_KEYS = {"platform", "manufacturer", "os_version", "model", "push_token",
            "push_on"};

    /** A registered user: every field sent at registration, plus what the server gave it. */
    private static class Account {
        int id;
        String email;
        String accountNumber;
        JsonObject fields;
        List<Integer> categories = new ArrayList<>();
        /** Lottery id to the entries (nine numbers each) made in it. */
        Map<Long, List<List<Integer>>> entries = new HashMap<>();

        List<List<Integer>> entries(long lotteryId) {
            return entries.computeIfAbsent(lotteryId, id -> new ArrayList<>());
        }
    }

    /** One call recorded by the ad service; kind is impression, click, like, dislike or skip. */
    public static class AdEvent {
        public final String kind;
        public final String email;
        public final int videoId;
        public final int adsId;

        AdEvent(String kind, String email, int videoId, int adsId) {
            this.kind = kind;
            this.email = email;
            this.videoId = videoId;
            this.adsId = adsId;
        }
    }

    private interface Route {
        void run(HttpExchange ex, Account account, String body) throws IOException;
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<String, Route> openRoutes = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<AdEvent> adEvents = new ArrayList<>();
    private final JsonObject database;
    private final JsonArray ads;
    private final JsonArray categories;
    private int lastUserId = 0;
    private int lastAdsId = 0;
    private HttpServer http;

    private StubServer() {
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        if (in == null)
            throw new IllegalStateException("stubserver/data.json is not on the class path");
        JsonObject data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        database = data.getAsJsonObject("database");
        ads = data.getAsJsonArray("ads");
        categories = data.getAsJsonArray("categories");

        openRoutes.put("POST /api/v1/user/register", (ex, a, body) -> register(ex, json(body)));
        openRoutes.put("POST /api/v1/user/login", (ex, a, body) -> login(ex, json(body)));
        openRoutes.put("POST /api/v1/user/forget_password", (ex, a, body) -> forgetPassword(ex, json(body)));
        routes.put("POST /api/v1/user/logout", (ex, a, body) -> {
            tokens.remove(token(ex));
            send(ex, 200, obj("message", "Logged out."));
        });
        routes.put("DELETE /api/v1/user/deactivate", (ex, a, body) -> {
            users.remove(a.email);
            tokens.values().removeIf(account -> account == a);
            send(ex, 200, obj("message", "Account deactivated."));
        });
        routes.put("POST /api/v1/push/status", (ex, a, body) -> pushStatus(ex, a, first(form(body), "push_on")));
        routes.put("POST /api/v1/save/user_input", (ex, a, body) -> saveUserInput(ex, a, first(form(body), "inputs")));
        routes.put("GET /api/v1/participents/is-winner", (ex, a, body) -> isWinner(ex, a));
        routes.put("GET /api/v1/get/user/selected_numbers", (ex, a, body) -> selectedNumbers(ex, a));
        routes.put("GET /api/get-ads", (ex, a, body) -> send(ex, 200, ads));
        routes.put("POST /api/save-impression", (ex, a, body) -> saveImpression(ex, a, form(body)));
        routes.put("POST /api/save-click", (ex, a, body) -> saveAdEvent(ex, a, "click", form(body)));
        routes.put("POST /api/save-like", (ex, a, body) -> saveAdEvent(ex, a, "like", form(body)));
        routes.put("POST /api/save-dislike", (ex, a, body) -> saveAdEvent(ex, a, "dislike", form(body)));
        routes.put("POST /api/skip-ad", (ex, a, body) -> saveAdEvent(ex, a, "skip", form(body)));
        routes.put("GET /api/get-categories", (ex, a, body) -> send(ex, 200, categories));
        routes.put("POST /api/save-category-preferences", (ex, a, body) -> saveCategories(ex, a, form(body)));
        routes.put("GET /api/get-category-preferences",
                (ex, a, body) -> send(ex, 200, obj("categories", a.categories)));
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) {
        StubServer server = new StubServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server running at " + server.url() + " (backend, ad service and database)");
        System.out.println("Start the app with:");
        System.out.println("  -Dmegacash.apiUrl=" + server.url() + "api/v1/");
        System.out.println("  -Dmegacash.adsApiUrl=" + server.url());
        System.out.println("  -Dmegacash.databaseUrl=" + server.url());
    }

    // ---- For tests: seed and inspect the stored state ----

    /** Creates a user as register does and returns the user JSON that register answers under "user". */
    public synchronized String addUser(String email) {
        if (users.containsKey(key(email)))
            throw new IllegalArgumentException(email + " is already registered");
        Account account = newAccount(obj("email", email));
        return gson.toJson(userJson(account, newToken(account)));
    }

    /** Adds an entry (nine numbers joined with commas) for the user in any lottery, e.g. a drawn one. */
    public synchronized void addEntry(String email, long lotteryId, String numbers) {
        List<Integer> parsed = numbers(numbers);
        if (parsed == null)
            throw new IllegalArgumentException("not nine numbers from 1 to " + HIGHEST_NUMBER + ": " + numbers);
        user(email).entries(lotteryId).add(parsed);
    }

    /** True while a user with that email is registered (not deactivated). */
    public synchronized boolean hasUser(String email) {
        return users.containsKey(key(email));
    }

    /** The user's account number (the login password). This and the methods below need a registered user. */
    public synchronized String accountNumber(String email) {
        return user(email).accountNumber;
    }

    /** A stored field of the user as sent (e.g. push_token, first_name) or set (push_on), or null. */
    public synchronized String field(String email, String name) {
        return text(user(email).fields, name);
    }

    /** True while the user holds a token that was not logged out. */
    public synchronized boolean loggedIn(String email) {
        return tokens.containsValue(user(email));
    }

    /** The category ids the user saved last (empty when none). */
    public synchronized List<Integer> categories(String email) {
        return new ArrayList<>(user(email).categories);
    }

    /** The user's entries in that lottery, each as its nine numbers joined with commas. */
    public synchronized List<String> entries(String email, long lotteryId) {
        List<String> result = new ArrayList<>();
        for (List<Integer> entry : user(email).entries(lotteryId))
            result.add(entry.toString().replaceAll("[\\[\\] ]", ""));
        return result;
    }

    /** Every call recorded by the ad service, oldest first. */
    public synchronized List<AdEvent> adEvents() {
        return new ArrayList<>(adEvents);
    }

    private Account user(String email) {
        Account account = users.get(key(email));
        if (account == null)
            throw new IllegalArgumentException("no user " + email);
        return account;
    }

    // ---- Dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            String route = ex.getRequestMethod() + " " + path;
            Account account = tokens.get(token(ex));
            if (path.endsWith(".json"))
                database(ex, path.substring(0, path.length() - ".json".length()), body);
            else if (openRoutes.containsKey(route))
                openRoutes.get(route).run(ex, null, body);
            else if (!routes.containsKey(route))
                send(ex, 404, obj("message", "Not found."));
            else if (account == null)
                send(ex, 401, obj("message", "Unauthenticated."));
            else
                routes.get(route).run(ex, account, body);
        } catch (NoSuchElementException e) {
            send(ex, 404, obj("message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, obj("message", "Server error."));
        } finally {
            ex.close();
        }
    }

    // ---- Backend ----

    private void register(HttpExchange ex, JsonObject sent) throws IOException {
        String email = text(sent, "email") == null ? "" : text(sent, "email").trim();
        if (email.isEmpty()) {
            sendErrors(ex, "email", "The email field is required.");
        } else if (!EMAIL.matcher(email).matches()) {
            sendErrors(ex, "email", "The email must be a valid email address.");
        } else if (users.containsKey(key(email))) {
            sendErrors(ex, "email", "The email has already been taken.");
        } else {
            sent.remove("password");
            sent.addProperty("email", email);
            Account account = newAccount(sent);
            send(ex, 200, obj("user", userJson(account, newToken(account))));
        }
    }

    private void login(HttpExchange ex, JsonObject sent) throws IOException {
        Account account = users.get(key(text(sent, "email")));
        String password = text(sent, "password");
        if (account == null || password == null || !account.accountNumber.equals(password.trim()))
            send(ex, 401, obj("message", "These credentials do not match our records."));
        else
            send(ex, 200, obj("user", userJson(account, newToken(account))));
    }

    private void forgetPassword(HttpExchange ex, JsonObject sent) throws IOException {
        Account account = users.get(key(text(sent, "email")));
        if (account == null) {
            send(ex, 404, obj("message", "We can't find a user with that email address."));
        } else {
            mail(account);
            send(ex, 200, obj("message", "The account number has been sent to " + account.email + "."));
        }
    }

    private void pushStatus(HttpExchange ex, Account account, String pushOn) throws IOException {
        if (!"on".equals(pushOn) && !"off".equals(pushOn)) {
            sendErrors(ex, "push_on", "The push on field must be on or off.");
        } else {
            account.fields.addProperty("push_on", pushOn);
            send(ex, 200, obj("push_on", pushOn));
        }
    }

    private void saveUserInput(HttpExchange ex, Account account, String inputs) throws IOException {
        List<Integer> numbers = numbers(inputs);
        if (numbers == null) {
            sendErrors(ex, "inputs", "Nine numbers from 1 to " + HIGHEST_NUMBER + " are required.");
        } else {
            account.entries(currentLotteryId()).add(numbers);
            send(ex, 200, obj("message", "Numbers saved."));
        }
    }

    /** Answers for the lottery before the current one, the one DashboardFragment compares with. */
    private void isWinner(HttpExchange ex, Account account) throws IOException {
        long previousId = currentLotteryId() - 1;
        List<Integer> winning = winningNumbers(previousId);
        boolean isWinner = false;
        for (List<Integer> entry : account.entries(previousId))
            isWinner |= winning != null && sameNumbers(entry, winning);
        send(ex, 200, obj("is_winner", isWinner, "lottery_id", (int) previousId));
    }

    /** The shape MyNumbersFragment.handleNumbersResponse parses; every list of numbers as ["1","2",...]. */
    private void selectedNumbers(HttpExchange ex, Account account) throws IOException {
        long currentId = currentLotteryId();
        JsonArray inputs = new JsonArray();
        for (List<Integer> entry : account.entries(currentId))
            inputs.add(obj("inputs", quoted(entry)));
        JsonArray lotteries = new JsonArray();
        lotteries.add(obj("jackpot_amount", database.getAsJsonObject("lottery").get("jackpot_amount"),
                "inputs", inputs));

        List<Integer> winning = winningNumbers(currentId - 1);
        if (winning != null) {
            int winners = 0;
            for (Account user : users.values())
                for (List<Integer> entry : user.entries(currentId - 1))
                    winners += sameNumbers(entry, winning) ? 1 : 0;
            JsonArray userWinning = new JsonArray();
            for (List<Integer> entry : account.entries(currentId - 1)) {
                List<Integer> matched = new ArrayList<>(entry);
                matched.retainAll(winning);
                if (!matched.isEmpty())
                    userWinning.add(obj("inputs", quoted(matched)));
            }
            lotteries.add(obj("winning_numbers", quoted(winning), "user_winning_numbers", userWinning,
                    "total_winners", String.valueOf(winners)));
        }
        send(ex, 200, obj("lottery", lotteries));
    }

    // ---- Ad service ----

    private void saveImpression(HttpExchange ex, Account account, Map<String, List<String>> form) throws IOException {
        Integer videoId = number(first(form, "video_id"));
        if (!listed(ads, "video_id", videoId)) {
            send(ex, 404, obj("message", "Unknown video_id."));
        } else {
            adEvents.add(new AdEvent("impression", account.email, videoId, ++lastAdsId));
            send(ex, 200, obj("ads_id", lastAdsId));
        }
    }

    /** Click, like, dislike and skip all refer to an impression by its ads_id. */
    private void saveAdEvent(HttpExchange ex, Account account, String kind, Map<String, List<String>> form)
            throws IOException {
        Integer videoId = number(first(form, "video_id"));
        Integer adsId = number(first(form, "ads_id"));
        boolean known = false;
        for (AdEvent event : adEvents)
            known |= event.kind.equals("impression") && adsId != null && event.adsId == adsId;
        if (videoId == null || !known) {
            send(ex, 404, obj("message", "Unknown video_id or ads_id."));
        } else {
            adEvents.add(new AdEvent(kind, account.email, videoId, adsId));
            send(ex, 200, obj("message", "Saved " + kind + "."));
        }
    }

    private void saveCategories(HttpExchange ex, Account account, Map<String, List<String>> form) throws IOException {
        List<Integer> chosen = new ArrayList<>();
        for (String value : form.getOrDefault("categories[]", Collections.<String>emptyList())) {
            if (!listed(categories, "category_id", number(value))) {
                sendErrors(ex, "categories", "Unknown category: " + value);
                return;
            }
            chosen.add(number(value));
        }
        account.categories = chosen;
        send(ex, 200, obj("message", "Preferences saved."));
    }

    // ---- Database ----

    private void database(HttpExchange ex, String path, String body) throws IOException {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        JsonElement value = parse(body);
        if (ex.getRequestMethod().equals("GET")) {
            send(ex, 200, valueAt(keys));
        } else if (!ex.getRequestMethod().equals("PUT")) {
            send(ex, 405, obj("error", "Method not allowed."));
        } else if (value == null || keys.isEmpty()) {
            send(ex, 400, obj("error", "Invalid data; couldn't parse JSON object."));
        } else {
            putAt(keys, value);
            send(ex, 200, value);
        }
    }

    private JsonElement valueAt(List<String> keys) {
        JsonElement node = database;
        for (String key : keys) {
            node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            if (node == null)
                return JsonNull.INSTANCE;
        }
        return node;
    }

    /** Replaces the value at the path, making the objects on the way; null removes it. */
    private void putAt(List<String> keys, JsonElement value) {
        JsonObject node = database;
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (node.get(key) == null || !node.get(key).isJsonObject())
                node.add(key, new JsonObject());
            node = node.getAsJsonObject(key);
        }
        String last = keys.get(keys.size() - 1);
        if (value.isJsonNull())
            node.remove(last);
        else
            node.add(last, value);
    }

    /** The id of the "lottery" node; a request that needs it answers 404 when there is none. */
    private long currentLotteryId() {
        JsonElement id = valueAt(Arrays.asList("lottery", "id"));
        if (!id.isJsonPrimitive())
            throw new NoSuchElementException("No lottery is running.");
        return id.getAsLong();
    }

    /** The winning numbers of lotteries/<id>, or null when it is missing or not drawn yet. */
    private List<Integer> winningNumbers(long lotteryId) {
        JsonElement winning = valueAt(Arrays.asList("lotteries", String.valueOf(lotteryId), "winning_numbers"));
        if (!winning.isJsonArray() || winning.getAsJsonArray().size() == 0)
            return null;
        List<Integer> numbers = new ArrayList<>();
        for (JsonElement n : winning.getAsJsonArray())
            numbers.add(n.getAsInt());
        return numbers;
    }

    // ---- Helpers ----

    private Account newAccount(JsonObject fields) {
        Account account = new Account();
        account.id = ++lastUserId;
        account.email = key(text(fields, "email"));
        do {
            account.accountNumber = String.valueOf(10000000 + random.nextInt(90000000));
        } while (users.values().stream().anyMatch(a -> a.accountNumber.equals(account.accountNumber)));
        if (text(fields, "push_on") == null)
            fields.addProperty("push_on", "on");
        account.fields = fields;
        users.put(account.email, account);
        mail(account);
        return account;
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private void mail(Account account) {
        System.out.println("[mail to " + account.email + "] Your account number is " + account.accountNumber);
    }

    /** Every key User.fromJson reads; a value never sent is written as JSON null. */
    private JsonObject userJson(Account account, String token) {
        JsonObject user = obj("id", account.id);
        for (String key : USER_KEYS)
            user.add(key, account.fields.has(key) ? account.fields.get(key) : JsonNull.INSTANCE);
        user.addProperty("token", token);
        JsonObject device = obj("id", account.id);
        for (String key : DEVICE_KEYS)
            device.add(key, account.fields.has(key) ? account.fields.get(key) : JsonNull.INSTANCE);
        device.addProperty("login_token", token);
        user.add("device", device);
        return user;
    }

    /** Nine comma-separated numbers from 1 to HIGHEST_NUMBER, or null. */
    private static List<Integer> numbers(String text) {
        List<Integer> numbers = new ArrayList<>();
        for (String part : text == null ? new String[0] : text.split(",", -1)) {
            Integer n = number(part);
            if (n == null || n < 1 || n > HIGHEST_NUMBER)
                return null;
            numbers.add(n);
        }
        return numbers.size() == 9 ? numbers : null;
    }

    private static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True when an item of the list carries that id under the key. */
    private static boolean listed(JsonArray list, String key, Integer id) {
        for (JsonElement item : list)
            if (id != null && String.valueOf(id).equals(text(item.getAsJsonObject(), key)))
                return true;
        return false;
    }

    private static boolean sameNumbers(List<Integer> a, List<Integer> b) {
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    /** ["1","2","3"] without spaces, as MyNumbersFragment.splitNumbers expects. */
    private static String quoted(List<Integer> numbers) {
        StringBuilder sb = new StringBuilder("[");
        for (int n : numbers)
            sb.append(sb.length() > 1 ? "," : "").append('"').append(n).append('"');
        return sb.append("]").toString();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Strips "Bearer" and the space after it, if any; null when there is no header. */
    private static String token(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null)
            return null;
        return (header.startsWith("Bearer") ? header.substring("Bearer".length()) : header).trim();
    }

    /** The JSON in the body, or null when it is not JSON. */
    private static JsonElement parse(String body) {
        try {
            return new JsonParser().parse(body);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject json(String body) {
        JsonElement parsed = parse(body);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, List<String>> form(String body) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        return form.containsKey(name) ? form.get(name).get(0) : null;
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** A JSON object of the given names and values; a null value is written as JSON null. */
    private JsonObject obj(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            object.add((String) namesAndValues[i],
                    value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        }
        return object;
    }

    /** 422 with {"errors": {field: [message]}}, the shape RegisterActivity.onRegisterError reads. */
    private void sendErrors(HttpExchange ex, String field, String message) throws IOException {
        send(ex, 422, obj("message", "The given data was invalid.", "errors",
                obj(field, Collections.singletonList(message))));
    }

    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
