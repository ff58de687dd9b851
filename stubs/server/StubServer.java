// StubServer: stands in, for tests and local runs, for the shopping app's own backend ("blynk":
// live video, replay videos, reservations and their checkout, tracking, wishlist) and for the
// store's Shopify-like API (checkouts, coupons, countries, customer addresses).
// Run from the repository root: java stubs/server/StubServer.java [port] [seedDir]  (defaults 8089, stubs/server).
// JDK only, binds 127.0.0.1, state in memory loaded from the seed JSON files beside this file.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public final List<Object> trackingEvents = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Set<String>> wishlists = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Object> cartAdds = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Map<String, Object>> checkouts = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, List<Map<String, Object>>> addresses = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final List<String> LISTS = List.of("reserved", "waitlisted", "expired");
    private final Map<String, Object> liveVideo, reservations; // reservations: email -> {reserved, waitlisted, expired}
    private final List<Object> videos, countries;
    private final Map<String, String> reservationCheckout = new HashMap<>(); // email -> remembered checkout id
    private final SecureRandom random = new SecureRandom();
    private int checkoutSeq, addressSeq;
    private HttpServer server;

    public StubServer(Path seedDir) throws IOException {
        liveVideo = map(seed(seedDir, "live_video.json"));
        videos = list(seed(seedDir, "replay_videos.json"));
        countries = list(seed(seedDir, "countries.json"));
        reservations = map(seed(seedDir, "reservations.json"));
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (Object user : reservations.values())
            for (Object items : map(user).values())
                for (ListIterator<Object> it = list(items).listIterator(); it.hasNext(); ) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    map(it.next()).forEach((k, v) -> {
                        if (k.equals("endsInSeconds")) item.put("reservationEndTime", start.plusSeconds(((Number) v).longValue()).toString());
                        else item.put(k, v);
                    });
                    it.set(item);
                }
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** What the buyer paying on the checkout web page does. */
    public synchronized void completeCheckout(String token) {
        complete(token);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(Path.of(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("StubServer listening on http://127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code = 200;
        Object res;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            res = route(method, path.replaceAll("/+$", ""), query(ex.getRequestURI().getRawQuery()), raw, ex.getRequestHeaders().getFirst("Host"));
            if (res == null) code = 404;
        } catch (Fail f) {
            code = f.code;
            res = failure(f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            res = failure(e.toString());
        }
        System.out.println(method + " " + path + " " + code);
        if (res == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] out = Json.write(res).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    /** Answer for a request, or null for an unknown path (404, empty body). */
    private Object route(String m, String p, Map<String, String> q, String raw, String host) {
        switch (m + " " + p) {
            case "GET /blynk/live_video": return obj("status", "success", "data", liveVideo);
            case "GET /blynk/replay_videos": return replay(q.get("category"), q.getOrDefault("cursor", ""));
            case "GET /blynk/reservations": return reservationList(q.get("email"));
            case "POST /blynk/reservations/add_to_cart": return addToCart(body(raw));
            case "POST /blynk/reservations/checkout": return reservationCheckout(body(raw));
            case "POST /blynk/tracking": trackingEvents.add(parse(raw)); return obj("status", "success");
            case "POST /blynk/wishlist/add": return wishlist(body(raw), true);
            case "POST /blynk/wishlist/remove": return wishlist(body(raw), false);
            case "POST /shopify/checkouts": return createCheckout(body(raw), host);
            case "GET /shopify/countries": return obj("countries", countries);
            case "POST /shopify/customers/addresses": return addAddress(q.getOrDefault("email", ""), body(raw));
            default: break;
        }
        String[] s = p.split("/");
        if (m.equals("POST") && s.length == 5 && p.startsWith("/blynk/reservations/cancel/")) return cancel(s[4]);
        if (s.length == 4 && m.equals("PUT") && p.startsWith("/shopify/checkouts/")) return updateCheckout(s[3], body(raw));
        if (s.length == 5 && m.equals("POST") && p.startsWith("/shopify/checkouts/")) {
            if (s[4].equals("discount")) return discount(s[3], body(raw));
            if (s[4].equals("complete")) return obj("checkout", complete(s[3]));
        }
        if (s.length == 5 && m.equals("PUT") && p.startsWith("/shopify/customers/addresses/")) return updateAddress(s[4], body(raw));
        return null;
    }

    // ---- backend ("blynk") ----

    private Object replay(String category, String cursor) {
        List<Map<String, Object>> vs = new ArrayList<>();
        for (Object v : videos) if (category == null || category.equals(map(v).get("category"))) vs.add(map(v));
        vs.sort(Comparator.<Map<String, Object>>comparingLong(v -> -((Number) v.get("start_time")).longValue()).thenComparing(v -> str(v.get("value"))));
        int from = cursor.isEmpty() ? 0 : vs.size();
        for (int i = 0; i < vs.size() && !cursor.isEmpty(); i++) if (cursor.equals(str(vs.get(i).get("value")))) from = i + 1;
        List<Map<String, Object>> page = new ArrayList<>(vs.subList(from, Math.min(from + 4, vs.size())));
        return obj("status", "success", "message", page.isEmpty() ? "No more videos to show" : "", "videos", page);
    }

    /** That user's lists, after moving reserved items whose end time has passed to expired. */
    private Map<String, Object> user(String email) {
        Map<String, Object> u = map(reservations.computeIfAbsent(email, e -> new LinkedHashMap<String, Object>()));
        for (String k : LISTS) u.putIfAbsent(k, new ArrayList<>());
        Instant now = Instant.now();
        for (Iterator<Object> it = list(u.get("reserved")).iterator(); it.hasNext(); ) {
            Object r = it.next(), end = map(r).get("reservationEndTime");
            if (end != null && !Instant.parse(str(end)).isAfter(now)) {
                it.remove();
                list(u.get("expired")).add(r);
            }
        }
        return u;
    }

    private Object reservationList(String email) {
        if (email == null || email.isBlank()) throw new Fail(400, "Email is required");
        Map<String, Object> u = user(email);
        Object note = obj("key", "blynk_reservation", "value", "live_video_" + map(liveVideo.get("liveVideo")).get("id"));
        return obj("status", "success", "statusCode", 200, "message", "", "data",
                obj("reserved", u.get("reserved"), "waitlisted", u.get("waitlisted"), "expired", u.get("expired"), "noteAttr", note));
    }

    private Object cancel(String id) {
        for (String email : reservations.keySet()) {
            Map<String, Object> u = user(email);
            for (String k : List.of("reserved", "waitlisted"))
                if (list(u.get(k)).removeIf(r -> id.equals(str(map(r).get("reservationId")))))
                    return obj("status", "success", "message", "Reservation cancelled");
        }
        throw new Fail(404, "Reservation not found");
    }

    private Object addToCart(Map<String, Object> b) {
        Map<String, Object> product = b.get("product") instanceof Map ? map(b.get("product")) : Map.of();
        Object variantId = product.get("variantId"), productId = product.get("productId");
        for (Iterator<Object> it = list(user(str(b.get("userEmail"))).get("reserved")).iterator(); it.hasNext() && variantId != null; ) {
            Map<String, Object> d = map(map(it.next()).get("productDetail"));
            if (str(variantId).equals(str(d.get("variantId"))) && (productId == null || str(productId).equals(str(d.get("productId"))))) {
                it.remove();
                cartAdds.add(b);
                return obj("status", "success", "message", "Added to cart");
            }
        }
        throw new Fail(404, "No reservation for this product");
    }

    private Object reservationCheckout(Map<String, Object> b) {
        String email = str(b.get("email")), checkoutId = b.get("checkoutId") == null ? null : str(b.get("checkoutId"));
        Set<String> reserved = new HashSet<>();
        for (Object r : list(user(email).get("reserved"))) reserved.add(str(map(r).get("reservationId")));
        List<Object> held = new ArrayList<>();
        for (String id : str(b.get("reserveIds")).split(","))
            if (reserved.contains(id.trim()) && !held.contains(id.trim())) held.add(id.trim());
        if (held.isEmpty()) return obj("status", "failure", "statusCode", 204, "message", "Your reservations are no longer held");
        // The reservations stay with the checkout they were last held for while the buyer has not paid it.
        String known = reservationCheckout.get(email);
        Map<String, Object> knownCheckout = known == null ? null : checkouts.get(known);
        boolean same = knownCheckout == null || Boolean.TRUE.equals(knownCheckout.get("completed")) || known.equals(checkoutId);
        if (same) reservationCheckout.put(email, checkoutId);
        return obj("status", "success", "statusCode", 200, "message", "", "data", obj("isSameCheckout", same,
                "checkoutData", obj("checkoutReserveIds", held, "checkoutId", same ? checkoutId : known)));
    }

    private Object wishlist(Map<String, Object> b, boolean add) {
        String email = str(b.get("email")), productId = str(b.get("productId"));
        if (add) {
            if (email.isBlank()) throw new Fail(400, "Email is required");
            if (list(liveVideo.get("products")).stream().noneMatch(p -> productId.equals(str(map(p).get("id")))))
                throw new Fail(404, "Product not found");
            wishlists.computeIfAbsent(email, e -> Collections.synchronizedSet(new LinkedHashSet<>())).add(productId);
        } else {
            Set<String> set = wishlists.get(email);
            if (set == null || !set.remove(productId)) throw new Fail(404, "Not in wishlist");
        }
        return obj("status", "success");
    }

    // ---- store ("shopify") ----

    private Object createCheckout(Map<String, Object> b, String host) {
        Object items = b.get("line_items");
        if (!(items instanceof List) || list(items).isEmpty()) throw new Fail(422, "Line items can't be blank");
        String id = "c" + ++checkoutSeq, token = hex(16);
        if (host == null) host = "127.0.0.1:" + server.getAddress().getPort();
        // The checkout holds only id, token, web_url, the completed flag, discount_code, email and
        // the line items as sent, with no prices or totals. web_url points back at this server,
        // which serves no page for it (404). On Shopify, web_url is the hosted page where the
        // buyer pays; here paying is done by completeCheckout or by POST
        // /shopify/checkouts/{token}/complete.
        Map<String, Object> c = obj("id", id, "token", token, "web_url", "http://" + host + "/shopify/checkouts/" + token + "?key=" + hex(8),
                "completed", false, "line_items", items, "discount_code", null, "email", b.get("email"));
        checkouts.put(id, c);
        return obj("checkout", c);
    }

    private Map<String, Object> openCheckout(String id) {
        Map<String, Object> c = checkouts.get(id);
        if (c == null) throw new Fail(404, "Checkout not found");
        if (Boolean.TRUE.equals(c.get("completed"))) throw new Fail(422, "Checkout is already completed");
        return c;
    }

    private Object updateCheckout(String id, Map<String, Object> b) {
        Map<String, Object> c = openCheckout(id);
        if (!(b.get("line_items") instanceof List)) throw new Fail(422, "Line items can't be blank");
        c.put("line_items", b.get("line_items"));
        return obj("checkout", c);
    }

    private Object discount(String id, Map<String, Object> b) {
        Map<String, Object> c = openCheckout(id);
        if (str(b.get("discount_code")).isBlank()) throw new Fail(422, "Discount code is blank");
        // Any non-blank code is stored as given; Shopify checks the code against the store's
        // discounts and reports an error for one it does not know.
        c.put("discount_code", str(b.get("discount_code")));
        return obj("checkout", c);
    }

    private Map<String, Object> complete(String token) {
        for (Map<String, Object> c : checkouts.values())
            if (token.equals(c.get("token"))) {
                // Completion only sets the flag, with no payment or order behind it, unlike a
                // Shopify checkout, which becomes an order once paid.
                c.put("completed", true);
                return c;
            }
        throw new Fail(404, "Checkout not found");
    }

    private Object addAddress(String email, Map<String, Object> b) {
        if (str(b.get("address1")).isBlank()) throw new Fail(422, "Address1 can't be blank");
        Map<String, Object> a = address(addressId(++addressSeq), b);
        addresses.computeIfAbsent(email, e -> Collections.synchronizedList(new ArrayList<>())).add(a);
        return a;
    }

    private Object updateAddress(String n, Map<String, Object> b) {
        String id = addressId(n);
        for (List<Map<String, Object>> l : addresses.values())
            for (ListIterator<Map<String, Object>> it = l.listIterator(); it.hasNext(); )
                if (id.equals(it.next().get("id"))) {
                    if (str(b.get("address1")).isBlank()) throw new Fail(422, "Address1 can't be blank");
                    Map<String, Object> a = address(id, b);
                    it.set(a);
                    return a;
                }
        throw new Fail(404, "Address not found");
    }

    private static Map<String, Object> address(String id, Map<String, Object> b) {
        Map<String, Object> a = obj("id", id);
        b.forEach((k, v) -> { if (!k.equals("id")) a.put(k, v); });
        return a;
    }

    private static String addressId(Object n) {
        return "gid://shopify/MailingAddress/" + n + "?model_name=CustomerAddress";
    }

    // ---- helpers ----

    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static Object failure(String message) {
        return obj("status", "failure", "message", message);
    }

    private static Object seed(Path dir, String name) throws IOException {
        try {
            return Json.parse(Files.readString(dir.resolve(name)));
        } catch (RuntimeException e) {
            throw new IOException("Bad seed file " + dir.resolve(name) + ": " + e.getMessage(), e);
        }
    }

    private static Object parse(String raw) {
        if (raw.isBlank()) return new LinkedHashMap<String, Object>();
        try {
            return Json.parse(raw);
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid JSON");
        }
    }

    private static Map<String, Object> body(String raw) {
        Object v = parse(raw);
        if (!(v instanceof Map)) throw new Fail(400, "Expected a JSON object");
        return map(v);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
        return q;
    }

    private String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Character.forDigit(random.nextInt(16), 16));
        return b.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return (List<Object>) o; }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (eat('}')) return m;
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (eat(']')) return l;
                do { l.add(value()); ws(); } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            try { return Double.parseDouble(n); } catch (NumberFormatException e) { throw err(); }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
            return b.toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw err(); }
        private IllegalArgumentException err() { return new IllegalArgumentException("Invalid JSON at " + i); }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); sep = ","; }
                b.append('}');
            } else if (v instanceof Collection<?> c) {
                b.append('[');
                String sep = "";
                for (Object o : c) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(v.toString(), b);
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
