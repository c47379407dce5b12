// Stand-in for the app's JSON API server (api.sample-service.example/v2/...): a small in-memory replacement, see the class comment.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.time.LocalDate;
import java.util.*;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's JSON API server (https://api.sample-service.example + "/v2/" + path),
 * which nothing serves here. A small working replacement on the JDK's HTTP server: it keeps users,
 * categories, gifts, friends, cards, bonuses, carts and orders in memory, seeded from seed.json.
 * The SMS code of sign-in is printed to System.out instead of being sent. Image URLs point at this
 * server (/img/...) and get a plain generated picture; bonus_buy's href is a payment page of this
 * server (/pay/ID) that stands in for the billing service and always answers "not paid".
 * Replies carry "code" ("G01" on success, R01..R13 otherwise) and "msg".
 * Start: {@link #start()} in tests (a free 127.0.0.1 port), or main with the port as args[0].
 */
public class ApiServer implements HttpHandler {
	static final Charset UTF8 = StandardCharsets.UTF_8;
	static final Random RND = new Random();
	static String seedText;
	static volatile ApiServer current;

	final HttpServer http;
	/** Base URL as started, e.g. "http://127.0.0.1:8080". */
	public final String base;
	JSONObject seed;
	Map<String, JSONObject> users, catalogue, cardById, goods, ozon;
	Map<String, byte[]> uploads;
	JSONArray orders, cards;
	int seq;
	// the request being handled (handle() is synchronized)
	JSONObject body, me;
	Map<String, List<String>> query;
	String host;

	static class Err extends RuntimeException {
		final String code;

		Err(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	ApiServer(int port) throws Exception {
		init();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	// ---------------------------------------------------------------- API for tests and main

	/** Starts a new server with fresh state on a free loopback port, makes it the current one
	 * (the one the static methods below act on) and returns its base URL for VersionServer.apiUrl.
	 * Servers started earlier keep running until stopped. */
	public static synchronized String start() {
		try {
			current = new ApiServer(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return current.base;
	}

	/** Stops the current server, if any. */
	public static synchronized void stop() {
		if (current != null) current.http.stop(0);
		current = null;
	}

	/** The current server (null before start). */
	public static ApiServer current() {
		return current;
	}

	/** Empties the current server's state (back to the seed) without restarting it. */
	public static void reset() {
		on(s -> { s.init(); return null; });
	}

	/** The SMS code the last auth/login_new made for this phone (any format), or null. */
	public static String smsCode(String phone) {
		return on(s -> {
			JSONObject u = s.byKey(key(phone));
			return u != null && u.has("pend") ? u.getJSONObject("pend").getString("code") : null;
		});
	}

	/** Registers (or signs in again) a confirmed user who has given a birthday (1 January 1990)
	 * as sign-up asks; returns {uid, secret, phone, is_new}. */
	public static JSONObject addUser(String phone, String name, String surname) {
		return on(s -> {
			JSONObject u = s.byKey(key(phone));
			if (u == null) u = s.newUser(digits(phone));
			u.put("name", name).put("surname", surname).put("bd", "631152000");
			return s.confirmed(u, true).put("phone", "+" + u.getString("phone"));
		});
	}

	/** Copy of a user's whole record, by uid or phone: uid, phone, secrets, name, surname, sex,
	 * shoes, dress, status, city, bd, img, socials, cats (categories with gifts and user_gifts),
	 * friends [{sid,name}], points, adds, shares, pushes (pending), push_log (all), token, ozon (shop
	 * e-mail), cart {itemId: qty}, pend {secret, code} while a sign-in waits for its code. */
	public static JSONObject user(String uidOrPhone) {
		return on(s -> {
			JSONObject u = s.users.containsKey(uidOrPhone) ? s.users.get(uidOrPhone) : s.byKey(key(uidOrPhone));
			return u == null ? null : new JSONObject(u.toString());
		});
	}

	/** Copy of all orders: {id, type: "bonus"|"shop"|"other", uid, paid, ts, ...}. */
	public static JSONArray orders() {
		return on(s -> new JSONArray(s.orders.toString()));
	}

	/** Copy of all cards sent: {id, from (uid), to (phone digits), pic, text, status, ts}. */
	public static JSONArray cards() {
		return on(s -> new JSONArray(s.cards.toString()));
	}

	/** Marks a bonus order paid (only a test does this) and credits its points; false if it is
	 * unknown or already paid. */
	public static boolean markPaid(String orderId) {
		return on(s -> {
			JSONObject o = s.order(orderId);
			if (o == null || o.getBoolean("paid")) return false;
			o.put("paid", true);
			JSONObject u = s.users.get(o.getString("uid"));
			u.put("points", u.getInt("points") + o.getInt("points"));
			return true;
		});
	}

	public static void main(String[] args) throws Exception {
		current = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[apistub] stand-in for the app's API server at " + current.base + "/v2/");
	}

	interface Op<T> {
		T run(ApiServer s) throws Exception;
	}

	static <T> T on(Op<T> op) {
		ApiServer s = current;
		if (s == null) throw new IllegalStateException("ApiServer not started");
		synchronized (s) {
			try {
				return op.run(s);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- state

	synchronized void init() throws Exception {
		if (seedText == null) try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
			seedText = new String(in.readAllBytes(), UTF8);
		}
		seed = new JSONObject(seedText);
		users = new LinkedHashMap<>();
		catalogue = index(seed.getJSONArray("catalogue"));
		goods = index(seed.getJSONArray("goods"));
		cardById = new HashMap<>();
		JSONArray g = seed.getJSONArray("cards");
		for (int i = 0; i < g.length(); i++) cardById.putAll(index(g.getJSONObject(i).getJSONArray("cards")));
		ozon = new HashMap<>();
		uploads = new HashMap<>();
		orders = new JSONArray();
		cards = new JSONArray();
		seq = 1000;
	}

	static Map<String, JSONObject> index(JSONArray a) throws JSONException {
		Map<String, JSONObject> m = new LinkedHashMap<>();
		for (int i = 0; i < a.length(); i++) m.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		return m;
	}

	String next() {
		return "" + (++seq);
	}

	static String now() {
		return "" + System.currentTimeMillis();
	}

	static JSONObject o(Object... kv) throws JSONException {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]); // null drops the key
		return j;
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static boolean remove(JSONArray a, JSONObject x) throws JSONException {
		for (int i = 0; i < a.length(); i++) if (a.get(i) == x) { a.remove(i); return true; }
		return false;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** Phone key: its last 10 digits, so "+7 916 …", "8916…" and "7916…" match. */
	static String key(String phone) {
		String d = digits(phone);
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	JSONObject byKey(String k) throws JSONException {
		for (JSONObject u : users.values()) if (!k.isEmpty() && key(u.getString("phone")).equals(k)) return u;
		return null;
	}

	JSONObject registered(String phone) throws JSONException {
		JSONObject u = byKey(key(phone));
		return u != null && u.getBoolean("confirmed") ? u : null;
	}

	JSONObject newUser(String phone) throws Exception {
		JSONArray cs = new JSONArray();
		for (JSONObject c : list(seed.getJSONArray("categories")))
			cs.put(o("cid", next(), "label", c.getString("label"), "tag", c.getJSONArray("tag"), "system", true,
					"gifts", new JSONArray(), "user_gifts", new JSONArray()));
		String uid = next();
		JSONObject u = o("uid", uid, "phone", phone, "confirmed", false, "secrets", new JSONArray(), "name", "",
				"surname", "", "sex", "1", "shoes", "", "dress", "", "status", "", "city", "", "socials", new JSONArray(),
				"cats", cs, "friends", new JSONArray(), "points", 0, "adds", new JSONArray(), "shares", new JSONArray(),
				"pushes", new JSONArray(), "push_log", new JSONArray(), "cart", new JSONObject());
		users.put(uid, u);
		return u;
	}

	/** Finishes a sign-in: a new secret (the old ones kept only when keepOld), is_new on the first. */
	JSONObject confirmed(JSONObject u, boolean keepOld) throws Exception {
		boolean isNew = !u.getBoolean("confirmed");
		String sec = UUID.randomUUID().toString().replace("-", "");
		if (!keepOld || isNew) u.put("secrets", new JSONArray());
		u.getJSONArray("secrets").put(sec);
		u.remove("pend");
		u.put("confirmed", true);
		if (isNew) addPoints(u, seed.getInt("welcome_points"), "Бонус за регистрацию");
		return o("uid", u.getString("uid"), "secret", sec, "is_new", isNew);
	}

	void addPoints(JSONObject u, int n, String what) throws JSONException {
		u.put("points", u.getInt("points") + n);
		u.getJSONArray("adds").put(o("ts", now(), "count", "" + n, "name", what));
	}

	void push(JSONObject u, String text) throws JSONException {
		if (u != null) for (String k : new String[]{"pushes", "push_log"}) u.getJSONArray(k).put(o("text", text, "ts", now()));
	}

	static String fullName(JSONObject u) throws JSONException {
		return (u.getString("name") + " " + u.getString("surname")).trim();
	}

	String url(String path) {
		return host + path;
	}

	JSONObject order(String id) throws JSONException {
		for (JSONObject o : list(orders)) if (o.getString("id").equals(id) && o.getString("type").equals("bonus")) return o;
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath(), type = "application/json; charset=utf-8";
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? base : "http://" + h;
		byte[] out;
		int status = 200;
		try {
			if (path.startsWith("/img/")) {
				out = uploads.containsKey(path) ? uploads.get(path) : png(path);
				type = out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/pay/")) {
				out = payPage(path.substring(5)).getBytes(UTF8);
				type = "text/html; charset=utf-8";
			} else {
				JSONObject r;
				try {
					r = api(ex.getRequestMethod(), path, ex).put("code", "G01");
					if (!r.has("msg")) r.put("msg", "Успешно");
				} catch (Err e) {
					r = o("code", e.code, "msg", e.getMessage());
				} catch (JSONException | NumberFormatException e) {
					r = o("code", "R02", "msg", "Неверные данные запроса: " + e.getMessage());
				}
				System.out.println("[apistub] " + ex.getRequestMethod() + " " + path + " -> " + r.getString("code"));
				out = r.toString().getBytes(UTF8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ("{\"code\":\"R99\",\"msg\":\"Внутренняя ошибка сервера\"}").getBytes(UTF8);
			status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	JSONObject api(String m, String path, HttpExchange ex) throws Exception {
		if (!path.startsWith("/v2/")) throw new Err("R10", "Неизвестный запрос");
		query = new HashMap<>();
		String rq = ex.getRequestURI().getRawQuery();
		if (rq != null) for (String kv : rq.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) query.computeIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), k -> new ArrayList<>())
					.add(i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		String raw = new String(ex.getRequestBody().readAllBytes(), UTF8).trim();
		body = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
		// numeric path segments are ids: "user/12/34/gift/56/description" -> "user/*/*/gift/*/description"
		List<String> a = new ArrayList<>();
		StringBuilder shape = new StringBuilder(m).append(' ');
		for (String s : path.substring(4).split("/")) {
			boolean id = s.matches("\\d+");
			if (id) a.add(s);
			shape.append(id ? "*" : s).append('/');
		}
		String route = shape.substring(0, shape.length() - 1);
		switch (route) {
			case "POST auth": return auth(false);
			case "POST login_new": return auth(true);
			case "POST confirmation": return confirmation(ex);
		}
		JSONObject u = users.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Volo-User-Id")));
		String sec = ex.getRequestHeaders().getFirst("X-Volo-User-Secret");
		if (u == null || !u.getJSONArray("secrets").toString().contains("\"" + sec + "\""))
			throw new Err("R01", "Ошибка авторизации: войдите в приложение заново");
		me = u;
		switch (route) {
			case "POST user/social": return social();
			case "GET user": return o("user", pub(me).put("phone", "+" + me.getString("phone")), "categories", cats(me));
			case "PATCH user/profile": return profile();
			case "PATCH user/andpush/token": me.put("token", p("token")); return o();
			case "POST get_push_user": return pushes();
			case "GET gifts": return gifts();
			case "GET search_gifts": return search();
			case "GET gift/*/description": return giftDesc(a.get(0));
			case "GET user/gift/*/description": return userGiftDesc(a.get(0));
			case "GET user/*/*/gift/*/description": return friendGiftDesc(a.get(0), a.get(1), a.get(2));
			case "POST user/gift": return addGift();
			case "DELETE user/gift": return delGift();
			case "POST user/gift/new": return newGift();
			case "DELETE user/gift/new/*": return delNewGift(a.get(0));
			case "POST user/category": return addCategory();
			case "DELETE user/category": return delCategory();
			case "GET friends": return friends();
			case "GET friend/*": return friendProfile(a.get(0));
			case "PATCH user/friends": return addFriends();
			case "POST friend/*/*/gift/*/reserv": return reserve(a, true);
			case "DELETE friend/*/*/gift/*/reserv": return reserve(a, false);
			case "POST apns": return remind();
			case "GET list_pic": return listPic();
			case "GET fr_con_me": return cardList(false);
			case "GET i_con_friends": return cardList(true);
			case "POST get_tel_friend": return o("tel", "+" + friend(p("id")).getString("phone"));
			case "POST send_congratulate": return sendCard();
			case "GET about": return o("text", seed.getString("about"));
			case "GET bonus_info": return o("text", seed.getString("bonus_info"));
			case "GET get_count_points": return balance();
			case "POST add_points": return freePoints();
			case "POST bonus_buy": return bonusBuy();
			case "POST share_bonuses": return shareBonuses();
			case "POST get_statistics_bonus": return statistics();
			case "POST ozon_reg": return ozonReg();
			case "POST email_exist": return emailExist();
			case "POST ozon_login": return ozonLogin();
			case "POST return_shop": return returnShop();
			case "POST add_to_cart": return addToCart();
			case "POST del_from_cart": return delFromCart();
			case "POST cart_get": return cartGet();
			case "POST checkout_start": return checkoutStart();
			case "POST checkout_favourites_get": return o("params", o("OrderGuid", checkout().get("guid"), "Favourites", new JSONArray()));
			case "POST delivery_addresses_get": checkout(); return o("params", o("AreaGroupCollection", seed.getJSONArray("areas")));
			case "POST delivery_variants_get": return deliveryVariants();
			case "POST payments_variants_get": return paymentVariants();
			case "POST order_parameters_get_for_collect": return orderParamsGet();
			case "POST order_parameters_save": return orderParamsSave();
			case "POST delivery_choices_get": shopUser(); return o("params", o("DeliveryChoices", seed.getJSONArray("choices")));
			case "POST order_parameters_check": checkOrder(checkout()); return o("params", o("IsValid", true));
			case "POST order_create": return orderCreate();
			case "POST other_shop_checkout": return otherShopCheckout();
		}
		throw new Err("R10", "Неизвестный запрос: " + m + " " + path);
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A required parameter from the body or the query, trimmed. */
	String p(String k) throws JSONException {
		String v = opt(k, "");
		if (v.isEmpty()) throw new Err("R02", "Не указан параметр " + k);
		return v;
	}

	String opt(String k, String def) throws JSONException {
		String v = body.has(k) ? body.getString(k) : query.containsKey(k) ? query.get(k).get(0) : def;
		return v.trim();
	}

	int num(String k) throws JSONException {
		try {
			int n = Integer.parseInt(p(k));
			if (n > 0) return n;
		} catch (NumberFormatException e) {
			// falls through
		}
		throw new Err("R02", "Неверное значение параметра " + k);
	}

	/** All values of a query parameter, commas splitting too ("tag=a,b" or "tag=a&tag=b"). */
	List<String> all(String k) {
		List<String> r = new ArrayList<>();
		for (String v : query.getOrDefault(k, new ArrayList<>())) for (String x : v.split(",")) if (!x.trim().isEmpty()) r.add(x.trim());
		return r;
	}

	// ---------------------------------------------------------------- sign-in and profile

	JSONObject auth(boolean loginNew) throws Exception {
		String phone = digits(p("phone_code") + p(loginNew ? "number" : "phone_number"));
		if (phone.length() < 10) throw new Err("R02", "Неверный номер телефона");
		JSONObject u = byKey(key(phone));
		String nd = opt("new_dev", "");
		boolean known = u != null && u.getBoolean("confirmed");
		if (loginNew && !known) throw new Err("R04", "Пользователь с этим номером не зарегистрирован");
		if (known && !loginNew && nd.isEmpty())
			throw new Err("R08", "Этот номер уже используется на другом устройстве. Отключить приложение на старом устройстве?");
		// R07 is a notice given once per phone; the next auth with new_dev=0 sends the code
		if (known && !loginNew && nd.equals("0") && !u.optBoolean("r07")) {
			u.put("r07", true);
			throw new Err("R07", "Вход с нового устройства: старое останется подключённым. Нажмите «Далее» ещё раз.");
		}
		if (u == null) u = newUser(phone);
		String sec = UUID.randomUUID().toString().replace("-", ""), code = String.format("%04d", RND.nextInt(10000));
		u.put("pend", o("secret", sec, "code", code, "keep", loginNew || nd.equals("0")));
		u.put("country", opt("country", ""));
		System.out.println("[apistub] SMS code for +" + phone + ": " + code);
		return o("uid", u.getString("uid"), "secret", sec, "sms", "1");
	}

	JSONObject confirmation(HttpExchange ex) throws Exception {
		JSONObject u = users.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Volo-User-Id")));
		if (u == null) u = byKey(key(opt("phone_code", "") + opt("phone_number", "")));
		if (u == null || !u.has("pend")) throw new Err("R01", "Сначала запросите код подтверждения");
		JSONObject pd = u.getJSONObject("pend");
		if (!pd.getString("secret").equals(ex.getRequestHeaders().getFirst("X-Volo-User-Secret")))
			throw new Err("R01", "Ошибка авторизации: запросите код ещё раз");
		if (!pd.getString("code").equals(p("code"))) throw new Err("R03", "Неверный код подтверждения");
		return confirmed(u, pd.getBoolean("keep"));
	}

	JSONObject social() throws Exception {
		me.getJSONArray("socials").put(o("sid", p("sid"), "type", opt("type", "phone")));
		return o();
	}

	JSONObject profile() throws Exception {
		for (String k : new String[]{"name", "surname", "sex", "shoes", "dress", "status", "city"})
			if (body.has(k)) me.put(k, dec(opt(k, "")).trim());
		if (body.has("bd")) me.put("bd", "" + Long.parseLong(p("bd")));
		byte[] img = b64(dec(opt("f_img", "")));
		if (img.length > 0) me.put("img", upload(img));
		return o("user", pub(me));
	}

	String upload(byte[] img) {
		String path = "/img/up/" + next();
		uploads.put(path, img);
		return path;
	}

	/** Lenient Base64: line breaks and other stray characters dropped, missing '=' padding added. */
	static byte[] b64(String s) {
		s = s.replaceAll("[^A-Za-z0-9+/]", "");
		if (s.length() % 4 == 1) s = s.substring(0, s.length() - 1);
		while (s.length() % 4 != 0) s += "=";
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	JSONObject pub(JSONObject u) throws JSONException {
		JSONObject r = o("uid", u.getString("uid"), "bd", u.opt("bd"), "img", u.has("img") ? url(u.getString("img")) : "");
		for (String k : new String[]{"name", "surname", "status", "city", "dress", "shoes", "sex"}) r.put(k, u.getString(k));
		return r;
	}

	JSONObject pushes() throws JSONException {
		JSONObject r = o("user_push", me.getJSONArray("pushes"));
		me.put("pushes", new JSONArray());
		return r;
	}

	// ---------------------------------------------------------------- catalogue, categories, gifts

	JSONArray cats(JSONObject u) throws JSONException {
		JSONArray r = new JSONArray();
		for (JSONObject c : list(u.getJSONArray("cats"))) {
			JSONArray gs = new JSONArray(), us = new JSONArray();
			for (JSONObject e : list(c.getJSONArray("gifts")))
				gs.put(node(catalogue.get(e.getString("gid"))).put("info", e.opt("info")).put("priority", e.opt("priority")));
			for (JSONObject e : list(c.getJSONArray("user_gifts")))
				us.put(o("ugid", e.get("ugid"), "name", e.get("name"), "img", imgOf(e), "priority", e.opt("priority")));
			r.put(o("cid", c.get("cid"), "label", c.get("label"), "tag", c.get("tag"), "system", c.get("system"),
					"exp", c.opt("exp"), "gifts", gs, "user_gifts", us));
		}
		return r;
	}

	String imgOf(JSONObject ownGift) throws JSONException {
		return url(ownGift.has("img") ? ownGift.getString("img") : "/img/ug/" + ownGift.getString("ugid"));
	}

	JSONObject node(JSONObject n) throws JSONException {
		String id = n.getString("id");
		return o("gid", id, "level", n.getInt("level"), "name", n.getString("name"), "img", url("/img/g/" + id),
				"gids", new JSONArray().put(id), "tag", tags(n), "price", n.opt("price"));
	}

	JSONObject node404(String gid) {
		if (!catalogue.containsKey(gid)) throw new Err("R04", "Подарок не найден");
		return catalogue.get(gid);
	}

	JSONObject desc(JSONObject n) throws JSONException {
		return node(n).put("desc", n.optString("desc")).put("currency", "RUB").put("imgb", url("/img/gb/" + n.getString("id")))
				.put("flag_shop", n.optString("flag_shop", "3"));
	}

	/** A node's tags, else its parent's. */
	JSONArray tags(JSONObject n) throws JSONException {
		return n.has("tags") ? n.getJSONArray("tags") : n.has("parent") ? tags(catalogue.get(n.getString("parent"))) : new JSONArray();
	}

	boolean tagged(JSONObject n, List<String> tg) throws JSONException {
		JSONArray t = tags(n);
		for (int i = 0; i < t.length(); i++) if (tg.contains(t.getString(i))) return true;
		return tg.isEmpty();
	}

	JSONObject gifts() throws Exception {
		int lvl = Integer.parseInt(opt("level", "1"));
		List<String> tg = all("tag"), gd = all("gid");
		JSONArray r = new JSONArray();
		for (JSONObject n : catalogue.values())
			if (n.getInt("level") == lvl && tagged(n, tg) && (lvl == 1 || gd.isEmpty() || gd.contains(n.getString("parent"))))
				r.put(node(n));
		return o("gifts", r);
	}

	JSONObject search() throws Exception {
		String s = p("search_string").toLowerCase();
		JSONArray r = new JSONArray();
		for (JSONObject n : catalogue.values())
			if (n.getInt("level") == 3 && tagged(n, all("tag")) && (n.getString("name") + " " + n.optString("desc")).toLowerCase().contains(s))
				r.put(node(n));
		return o("gifts", r);
	}

	JSONObject myCat(String cid) throws JSONException {
		for (JSONObject c : list(me.getJSONArray("cats"))) if (c.getString("cid").equals(cid)) return c;
		throw new Err("R04", "Категория не найдена");
	}

	static JSONObject entry(JSONObject c, String id) throws JSONException {
		for (JSONObject e : list(c.getJSONArray("gifts"))) if (e.getString("gid").equals(id)) return e;
		for (JSONObject e : list(c.getJSONArray("user_gifts"))) if (e.getString("ugid").equals(id)) return e;
		return null;
	}

	JSONObject giftDesc(String gid) throws Exception {
		JSONObject d = desc(node404(gid)).put("info", "");
		for (JSONObject c : list(me.getJSONArray("cats"))) {
			JSONObject e = entry(c, gid);
			if (e != null && e.has("gid")) {
				d.put("info", e.opt("info")).put("priority", e.opt("priority")).put("cid", c.get("cid"));
				break;
			}
		}
		return o("gift", d);
	}

	JSONObject friendGiftDesc(String fid, String cid, String gid) throws Exception {
		JSONObject f = friend(fid), c = null;
		for (JSONObject x : list(f.getJSONArray("cats"))) if (x.getString("cid").equals(cid)) c = x;
		JSONObject e = c == null ? null : entry(c, gid);
		if (e == null || !e.has("gid")) throw new Err("R04", "Подарок не найден в списке друга");
		JSONObject d = desc(node404(gid)).put("info", e.opt("info")).put("priority", e.opt("priority"));
		return o("gift", reserv(d, e));
	}

	JSONObject reserv(JSONObject d, JSONObject e) throws JSONException {
		JSONObject r = users.get(e.optString("reserv"));
		if (r != null) d.put("reserv", new JSONArray().put(o("uid", r.get("uid"), "name", r.get("name"),
				"surname", r.get("surname"), "img", r.has("img") ? url(r.getString("img")) : "")));
		return d;
	}

	JSONObject userGiftDesc(String ugid) throws Exception {
		for (JSONObject u : users.values())
			for (JSONObject c : list(u.getJSONArray("cats"))) {
				JSONObject e = entry(c, ugid);
				if (e == null || !e.has("ugid")) continue;
				boolean own = u == me;
				if (!own) friend(u.getString("uid"));
				String mp = e.optString("mp");
				JSONObject d = o("ugid", ugid, "name", e.get("name"), "description", e.optString("desc"), "mp", mp,
						"ws", e.optString("ws"), "level", e.opt("level"), "img", imgOf(e), "currency", mp.isEmpty() ? null : "RUB",
						"priority", e.opt("priority"), "info", e.opt("info"), "cid", c.get("cid"));
				return own ? d : reserv(d, e);
			}
		throw new Err("R04", "Подарок не найден");
	}

	JSONObject addGift() throws Exception {
		JSONObject c = myCat(p("cid"));
		String gid = p("gid");
		node404(gid);
		JSONObject e = entry(c, gid);
		if (e == null || !e.has("gid")) c.getJSONArray("gifts").put(e = o("gid", gid));
		e.put("info", dec(opt("info", "")).trim()).put("priority", opt("priority", "0"));
		return o("cid", c.get("cid"), "gid", gid);
	}

	JSONObject delGift() throws Exception {
		JSONObject c = myCat(p("cid")), e = entry(c, p("gid"));
		if (e == null || !remove(c.getJSONArray("gifts"), e)) throw new Err("R04", "Подарка нет в этой категории");
		return o();
	}

	JSONObject newGift() throws Exception {
		String name = dec(p("name")).trim();
		JSONObject c = myCat(p("cid")), e = o("ugid", next(), "name", name, "desc", dec(opt("desc", "")).trim(), "mp", dec(opt("mp", "")).trim(),
				"ws", dec(opt("ws", "")).trim(), "level", opt("level", ""), "tags", body.optJSONArray("tags"), "pids", body.optJSONArray("pids"));
		byte[] img = b64(opt("img", ""));
		if (img.length > 0) e.put("img", upload(img));
		c.getJSONArray("user_gifts").put(e);
		return o("ugid", e.get("ugid"), "cid", c.get("cid"));
	}

	JSONObject delNewGift(String ugid) throws Exception {
		for (JSONObject c : list(me.getJSONArray("cats"))) {
			JSONObject e = entry(c, ugid);
			if (e != null && e.has("ugid") && remove(c.getJSONArray("user_gifts"), e)) return o();
		}
		throw new Err("R04", "Подарок не найден");
	}

	JSONObject addCategory() throws Exception {
		JSONArray tag = body.optJSONArray("tag");
		JSONObject c = o("cid", next(), "label", dec(opt("name", "Категория")).trim(), "tag", tag == null ? new JSONArray() : tag,
				"system", false, "exp", body.has("exp") ? opt("exp", "") : null, "gifts", new JSONArray(), "user_gifts", new JSONArray());
		me.getJSONArray("cats").put(c);
		return o("cid", c.get("cid"));
	}

	JSONObject delCategory() throws Exception {
		JSONObject c = myCat(p("cid"));
		if (c.getBoolean("system")) throw new Err("R06", "Стандартную категорию удалить нельзя");
		remove(me.getJSONArray("cats"), c);
		return o();
	}

	// ---------------------------------------------------------------- friends

	static boolean knows(JSONObject a, JSONObject b) throws JSONException {
		for (JSONObject f : list(a.getJSONArray("friends"))) if (key(f.getString("sid")).equals(key(b.getString("phone")))) return true;
		return false;
	}

	/** A registered user who is in my friends or has me in theirs. */
	JSONObject friend(String uid) throws JSONException {
		JSONObject f = users.get(uid);
		if (f == null || !f.getBoolean("confirmed")) throw new Err("R04", "Пользователь не найден");
		if (f == me || !knows(me, f) && !knows(f, me)) throw new Err("R04", "Пользователя нет в списке ваших друзей");
		return f;
	}

	JSONObject addFriends() throws Exception {
		JSONArray in = body.optJSONArray("friends");
		if (in == null) throw new Err("R02", "Не указан параметр friends");
		int added = 0, bad = 0;
		for (JSONObject f : list(in)) {
			String sid = f.optString("sid").trim(), k = key(sid);
			if (k.length() < 10) bad++;
			if (k.length() < 10 || k.equals(key(me.getString("phone")))) continue;
			JSONObject e = null;
			for (JSONObject x : list(me.getJSONArray("friends"))) if (key(x.getString("sid")).equals(k)) e = x;
			if (e == null) {
				me.getJSONArray("friends").put(e = o("sid", sid));
				push(registered(sid), fullName(me) + " добавил(а) вас в друзья");
				added++;
			}
			e.put("name", f.optString("name"));
		}
		if (bad > 0 && bad == in.length()) throw new Err("R02", "Неверный номер телефона");
		return o("added", added);
	}

	JSONObject friends() throws Exception {
		JSONArray fr = new JSONArray(), inv = new JSONArray();
		for (JSONObject e : list(me.getJSONArray("friends"))) {
			JSONObject u = registered(e.getString("sid"));
			if (u == null) inv.put(o("phone", e.getString("sid"), "name", e.optString("name")));
			else fr.put(pub(u).put("name", u.getString("name").isEmpty() ? e.optString("name") : u.getString("name")));
		}
		return o("friends", fr, "invited", inv);
	}

	JSONObject friendProfile(String uid) throws Exception {
		JSONObject f = friend(uid);
		JSONArray pics = new JSONArray();
		for (int i = cards.length() - 1; i >= 0; i--)
			if (key(cards.getJSONObject(i).getString("to")).equals(key(f.getString("phone")))) pics.put(card(cards.getJSONObject(i), false));
		return o("user", pub(f), "categories", cats(f), "list_pic", pics);
	}

	JSONObject reserve(List<String> a, boolean on) throws Exception {
		JSONObject f = friend(a.get(0)), e = null;
		for (JSONObject c : list(f.getJSONArray("cats"))) if (c.getString("cid").equals(a.get(1))) e = entry(c, a.get(2));
		if (e == null) throw new Err("R04", "Подарок не найден в списке друга");
		String r = e.optString("reserv"), mine = me.getString("uid");
		if (on && !r.isEmpty() && !r.equals(mine)) throw new Err("R06", "Этот подарок уже зарезервирован другим пользователем");
		if (!on && !r.equals(mine)) throw new Err("R06", "Вы не резервировали этот подарок");
		if (on) e.put("reserv", mine);
		else e.remove("reserv");
		return o("reserved", on);
	}

	JSONObject remind() throws Exception {
		push(friend(p("fr_id")), fullName(me) + " напоминает: пополните свой список желаемых подарков!");
		return o();
	}

	// ---------------------------------------------------------------- cards

	JSONObject pics(JSONObject r, String kind, String id) throws JSONException {
		return r.put("pic_big", url("/img/" + kind + "b/" + id)).put("pic_middle", url("/img/" + kind + "m/" + id))
				.put("pic_small", url("/img/" + kind + "s/" + id));
	}

	JSONObject listPic() throws Exception {
		JSONArray r = new JSONArray();
		if (opt("level", "1").equals("1")) {
			for (JSONObject g : list(seed.getJSONArray("cards"))) r.put(pics(o("id", g.get("id"), "text", g.get("text")), "cg", g.getString("id")));
			return o("list_pic", r);
		}
		String pid = p("p_id");
		for (JSONObject g : list(seed.getJSONArray("cards")))
			if (g.getString("id").equals(pid)) {
				for (JSONObject c : list(g.getJSONArray("cards")))
					r.put(pics(o("id", c.get("id"), "text", c.get("text"), "cong_text", c.get("cong_text"), "status", c.get("status")), "c", c.getString("id")));
				return o("list_pic", r);
			}
		throw new Err("R04", "Раздел открыток не найден");
	}

	JSONObject sendCard() throws Exception {
		String pic = p("id_pic_big"), to = digits(dec(p("f_tel")).split(",")[0]);
		if (!cardById.containsKey(pic)) throw new Err("R04", "Открытка не найдена");
		if (key(to).length() < 10) throw new Err("R02", "Неверный номер телефона получателя");
		JSONObject c = o("id", next(), "from", me.getString("uid"), "to", to, "pic", pic, "text", dec(opt("text", "")),
				"status", opt("status", "0"), "ts", now());
		cards.put(c);
		push(registered(to), "Вам пришла открытка от " + fullName(me));
		return o("id", c.get("id"));
	}

	/** A card for the lists: u_name/u_surname the sender, name/surname the recipient, u_pic the
	 * other side's picture (the recipient's for sent cards). */
	JSONObject card(JSONObject c, boolean sent) throws JSONException {
		JSONObject from = users.get(c.getString("from")), to = registered(c.getString("to"));
		String name = "+" + c.getString("to");
		for (JSONObject f : list(from.getJSONArray("friends")))
			if (key(f.getString("sid")).equals(key(c.getString("to"))) && !f.optString("name").isEmpty()) name = f.optString("name");
		JSONObject other = sent ? to : from;
		return pics(o("id", c.get("id"), "text", c.get("text"), "status", c.get("status"), "ts", c.get("ts"),
				"uid", from.get("uid"), "u_name", from.get("name"), "u_surname", from.get("surname"),
				"name", to == null ? name : to.get("name"), "surname", to == null ? "" : to.get("surname"),
				"u_pic", other != null && other.has("img") ? url(other.getString("img")) : ""), "c", c.getString("pic"));
	}

	JSONObject cardList(boolean sent) throws Exception {
		JSONArray r = new JSONArray();
		for (int i = cards.length() - 1; i >= 0; i--) {
			JSONObject c = cards.getJSONObject(i);
			if (sent ? c.getString("from").equals(me.getString("uid")) : key(c.getString("to")).equals(key(me.getString("phone"))))
				r.put(card(c, sent));
		}
		return o("list_friends", r);
	}

	// ---------------------------------------------------------------- bonuses

	JSONObject balance() throws JSONException {
		return o("count_balls", "" + me.getInt("points"));
	}

	JSONObject freePoints() throws Exception {
		String today = LocalDate.now().toString();
		if (today.equals(me.optString("free_day"))) throw new Err("R05", "Бесплатные бонусы сегодня уже начислены");
		me.put("free_day", today);
		addPoints(me, seed.getInt("free_points"), "Бесплатные бонусы");
		return balance();
	}

	JSONObject bonusBuy() throws Exception {
		int n = num("points");
		JSONObject o = o("id", next(), "type", "bonus", "uid", me.get("uid"), "points", n, "sum", n * seed.getInt("point_price"),
				"paid", false, "ts", now());
		orders.put(o);
		return o("href", url("/pay/" + o.get("id")), "order_id", o.get("id"));
	}

	String payPage(String id) throws JSONException {
		JSONObject o = order(id);
		String text = o == null ? "<p>Заказ не найден.</p>"
				: "<p>Заказ №" + id + ": " + o.get("points") + " бонусов на сумму " + o.get("sum") + " руб.</p>"
				+ "<p><b>Оплата не проведена.</b> Платёжный сервис недоступен, заказ остаётся неоплаченным.</p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата бонусов</title></head><body><h3>Оплата бонусов</h3>"
				+ text + "</body></html>";
	}

	JSONObject shareBonuses() throws Exception {
		int n = num("points");
		JSONObject f = users.get(p("fid"));
		if (f == null || !f.getBoolean("confirmed")) throw new Err("R04", "Пользователь не найден");
		if (f == me) throw new Err("R02", "Нельзя перевести бонусы самому себе");
		if (me.getInt("points") < n) throw new Err("R05", "Недостаточно бонусов");
		me.put("points", me.getInt("points") - n);
		me.getJSONArray("shares").put(o("ts", now(), "count", "" + n, "fid", f.get("uid"), "name", fullName(f)));
		addPoints(f, n, "Подарок от " + fullName(me));
		push(f, fullName(me) + " подарил(а) вам бонусы: " + n);
		return balance();
	}

	JSONObject statistics() throws JSONException {
		JSONArray paid = new JSONArray(), unpaid = new JSONArray(), adds = me.getJSONArray("adds"), sh = me.getJSONArray("shares");
		for (JSONObject o : list(orders))
			if (o.getString("type").equals("bonus") && o.get("uid").equals(me.get("uid")))
				(o.getBoolean("paid") ? paid : unpaid).put(o("id", o.get("id"), "bonus_buy", "" + o.get("points"), "sum", "" + o.get("sum"), "ts", o.get("ts")));
		return o("bonus_add", adds.length() == 0 ? new JSONArray() : new JSONArray().put(o("bonus_add", adds)), "bonus_paid", paid,
				"bonus_not_paid", unpaid, "bonus_share", sh.length() == 0 ? new JSONArray() : new JSONArray().put(o("bonus_share", sh)));
	}

	// ---------------------------------------------------------------- partner shop

	JSONObject ozonReg() throws Exception {
		String email = dec(p("email")).trim().toLowerCase();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Err("R02", "Неверный адрес e-mail");
		if (ozon.containsKey(email)) throw new Err("R09", "Пользователь с таким e-mail уже зарегистрирован");
		ozon.put(email, o("email", email, "pass", dec(p("clientPassword")), "uid", me.get("uid")));
		me.put("ozon", email);
		return o("params", o("ClientId", me.get("uid")));
	}

	JSONObject emailExist() throws Exception {
		if (!ozon.containsKey(dec(p("email")).trim().toLowerCase())) throw new Err("R04", "Пользователь с таким e-mail не зарегистрирован");
		return o();
	}

	JSONObject ozonLogin() throws Exception {
		JSONObject a = ozon.get(dec(p("clientLogin")).trim().toLowerCase());
		if (a == null || !a.getString("pass").equals(dec(p("clientPassword")))) throw new Err("R09", "Неверный e-mail или пароль");
		me.put("ozon", a.getString("email"));
		return o("params", o("ClientId", me.get("uid")));
	}

	void shopUser() {
		if (!me.has("ozon")) throw new Err("R09", "Сначала войдите в магазин");
	}

	JSONObject good(JSONObject g, int qty) throws JSONException {
		return o("ItemId", g.get("id"), "id", g.get("id"), "Name", g.get("Name"), "Quantity", "" + qty, "Price", "" + g.get("price"),
				"ClientPriceCurrency", g.get("price") + " руб.", "Path", url("/img/sh/" + g.get("id")));
	}

	JSONObject returnShop() throws Exception {
		String gid = p("gid");
		node404(gid);
		JSONArray r = new JSONArray();
		for (JSONObject g : goods.values()) if (g.getString("gid").equals(gid)) r.put(good(g, 1));
		return o("params", r);
	}

	JSONObject addToCart() throws Exception {
		shopUser();
		JSONObject cart = me.getJSONObject("cart"), add = new JSONObject();
		for (String it : p("cartItems").split(",")) {
			String[] x = it.trim().split(":");
			if (!goods.containsKey(x[0])) throw new Err("R04", "Товар не найден: " + x[0]);
			add.put(x[0], add.optInt(x[0]) + (x.length > 1 ? Integer.parseInt(x[1]) : 1));
		}
		for (String id : keys(add)) cart.put(id, cart.optInt(id) + add.getInt(id));
		return o();
	}

	static List<String> keys(JSONObject j) {
		List<String> l = new ArrayList<>();
		j.keys().forEachRemaining(l::add);
		return l;
	}

	JSONObject delFromCart() throws Exception {
		shopUser();
		JSONObject cart = me.getJSONObject("cart");
		for (String it : p("cartItems").split(","))
			if (cart.remove(it.trim().split(":")[0]) == null) throw new Err("R04", "Товара нет в корзине");
		return o();
	}

	/** In-stock cart lines and their sum; out-of-stock ones go to "out". */
	JSONObject cartLines() throws JSONException {
		JSONObject cart = me.getJSONObject("cart");
		JSONArray in = new JSONArray(), out = new JSONArray();
		int sum = 0;
		for (String id : keys(cart)) {
			JSONObject g = goods.get(id);
			if (g.optInt("stock", 1) > 0) {
				in.put(good(g, cart.getInt(id)));
				sum += g.getInt("price") * cart.getInt(id);
			} else out.put(good(g, cart.getInt(id)));
		}
		return o("items", in, "out", out, "sum", sum);
	}

	JSONObject cartGet() throws Exception {
		shopUser();
		JSONObject l = cartLines();
		int sum = l.getInt("sum"), disc = sum * seed.getInt("discount") / 100;
		return o("params", o("CartItems", l.getJSONArray("items").length() == 0 ? JSONObject.NULL : l.get("items"),
				"CartSummary", o("FullSum", "" + sum, "Discount", "" + disc, "Sum", "" + (sum - disc)), "ProposalCartItems", l.get("out")));
	}

	JSONObject checkoutStart() throws Exception {
		shopUser();
		JSONObject l = cartLines();
		if (l.getJSONArray("items").length() == 0) throw new Err("R12", "Корзина пуста");
		int sum = l.getInt("sum");
		me.put("co", o("guid", UUID.randomUUID().toString(), "items", l.get("items"), "sum", sum - sum * seed.getInt("discount") / 100));
		return o("params", o("OrderGuid", me.getJSONObject("co").get("guid")));
	}

	JSONObject checkout() throws JSONException {
		shopUser();
		JSONObject co = me.optJSONObject("co");
		if (co == null || !co.getString("guid").equals(p("guidValue"))) throw new Err("R04", "Заказ не найден, оформите его заново");
		return co;
	}

	JSONObject area(String id) throws JSONException {
		for (JSONObject g : list(seed.getJSONArray("areas")))
			for (JSONObject a : list(g.getJSONObject("AreaAddressCollection").getJSONArray("AddressCollection")))
				if (a.getString("AreaId").equals(id)) return a;
		throw new Err("R04", "Регион доставки не найден");
	}

	/** The seed's delivery groups with sums filled in for this order; points inherit their variant. */
	JSONArray deliveryGroups(JSONObject co) throws JSONException {
		JSONArray gs = new JSONArray(seed.getJSONArray("delivery").toString());
		int sum = co.getInt("sum");
		for (JSONObject g : list(gs))
			for (JSONObject v : list(g.getJSONArray("Delivery"))) {
				int d = v.getInt("DeliverySumm");
				v.put("ItemSumm", "" + sum).put("FullOrderSumm", "" + (sum + d)).put("DeliverySumm", "" + d);
				if (!v.has("DeliveryPointAddressId")) v.put("DeliveryPointAddressId", "0");
				for (JSONObject pt : list(v.optJSONArray("DeliveryPoints")))
					for (String k : new String[]{"DeliveryVariantId", "DeliverySumm", "ItemSumm", "FullOrderSumm"}) pt.put(k, v.get(k));
			}
		return gs;
	}

	JSONObject deliveryVariants() throws Exception {
		JSONObject co = checkout();
		co.put("area", area(p("areaId")).get("AreaId"));
		return o("params", o("DeliveryModel", o("DeliveryGroups", deliveryGroups(co))));
	}

	JSONObject paymentVariants() throws Exception {
		JSONObject co = checkout(), v = null;
		String id = p("deliveryVariantId");
		for (JSONObject g : list(deliveryGroups(co)))
			for (JSONObject x : list(g.getJSONArray("Delivery"))) if (x.getString("DeliveryVariantId").equals(id)) v = x;
		if (v == null) throw new Err("R04", "Способ доставки не найден");
		co.put("area", area(p("areaId")).get("AreaId")).put("delivery", id).put("deliverySum", v.getInt("DeliverySumm"))
				.put("address", opt("addressId", "0"));
		JSONArray ps = new JSONArray(seed.getJSONArray("payments").toString());
		for (JSONObject g : list(ps))
			for (JSONObject t : list(g.getJSONArray("PaymentTypes")))
				t.put("DeliverySumm", v.get("DeliverySumm")).put("ItemSumm", v.get("ItemSumm")).put("FullOrderSumm", v.get("FullOrderSumm"));
		return o("params", o("PaymentModel", o("PaymentGroups", ps)));
	}

	void payment(String id) throws JSONException {
		for (JSONObject g : list(seed.getJSONArray("payments")))
			for (JSONObject t : list(g.getJSONArray("PaymentTypes"))) if (t.getString("PaymentTypeId").equals(id)) return;
		throw new Err("R04", "Способ оплаты не найден");
	}

	JSONObject orderParamsGet() throws Exception {
		JSONObject co = checkout();
		if (!co.has("delivery")) throw new Err("R13", "Сначала выберите способ доставки");
		payment(p("paymentTypeId"));
		co.put("payment", p("paymentTypeId"));
		JSONObject a = area(co.getString("area"));
		return o("params", o("ClientOrderInfo", o("FirstName", me.get("name"), "LastName", me.get("surname"),
				"Country", a.optString("Country", "Россия"), "Region", a.has("Region") ? a.get("Region") : JSONObject.NULL,
				"City", a.get("Name"), "AddressTail", co.optString("tail"), "ZipCode", co.optString("zip"))));
	}

	JSONObject orderParamsSave() throws Exception {
		JSONObject co = checkout();
		if (!co.has("payment")) throw new Err("R13", "Сначала выберите способ оплаты");
		String tail = dec(opt("addressTail", "")).trim();
		if (tail.isEmpty()) throw new Err("R02", "Укажите адрес доставки");
		co.put("tail", tail).put("zip", dec(opt("zipCode", "")).trim()).put("comment", dec(opt("comment", "")).trim())
				.put("address", next());
		return o("params", o("NewAddressId", co.get("address")));
	}

	void checkOrder(JSONObject co) throws JSONException {
		if (!co.has("tail")) throw new Err("R13", "Сначала укажите данные получателя");
		if (!p("deliveryVariantId").equals(co.getString("delivery")) || !p("paymentTypeId").equals(co.getString("payment"))
				|| !p("addressId").equals(co.getString("address")))
			throw new Err("R13", "Параметры заказа изменились, оформите его заново");
		String ch = p("deliveryChoiceId");
		for (JSONObject c : list(seed.getJSONArray("choices"))) if (c.getString("DeliveryChoiceId").equals(ch)) return;
		throw new Err("R04", "Способ получения не найден");
	}

	JSONObject orderCreate() throws Exception {
		JSONObject co = checkout();
		checkOrder(co);
		JSONObject o = o("id", next(), "type", "shop", "uid", me.get("uid"), "guid", co.get("guid"), "items", co.get("items"),
				"sum", co.getInt("sum") + co.getInt("deliverySum"), "delivery", co.get("delivery"), "payment", co.get("payment"),
				"choice", p("deliveryChoiceId"), "area", co.get("area"), "address", co.get("tail"), "zip", co.get("zip"),
				"email", dec(opt("email", "")), "comment", co.get("comment"), "paid", false, "ts", now());
		orders.put(o);
		for (JSONObject it : list(co.getJSONArray("items"))) me.getJSONObject("cart").remove(it.getString("ItemId"));
		me.remove("co");
		return o("params", o("OrderNumber", o.get("id")), "order_id", o.get("id"));
	}

	JSONObject otherShopCheckout() throws Exception {
		String address = dec(p("address")), phone = dec(p("phone")), gid = p("gid");
		if (digits(phone).length() < 10) throw new Err("R02", "Неверный номер телефона");
		JSONObject o = o("id", next(), "type", "other", "uid", me.get("uid"), "gid", gid, "name", node404(gid).get("name"),
				"address", address, "phone", phone, "paid", false, "ts", now());
		orders.put(o);
		return o("order_id", o.get("id"));
	}

	// ---------------------------------------------------------------- placeholder images

	/** A 64x64 PNG of one solid shape (circle or square), its colour from the path. */
	static byte[] png(String path) throws IOException {
		int h = path.hashCode(), n = 64, c = 0x303030 | (h & 0xCFCFCF);
		boolean circle = (h >>> 24) % 2 == 0;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < n; y++) {
			raw.write(0);
			for (int x = 0; x < n; x++) {
				int dx = x - 32, dy = y - 32;
				boolean in = circle ? dx * dx + dy * dy < 24 * 24 : Math.abs(dx) < 22 && Math.abs(dy) < 22;
				int px = in ? c : 0xF2F2F2;
				raw.write(px >> 16);
				raw.write(px >> 8 & 255);
				raw.write(px & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF8));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(UTF8));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
