// Stand-in for the app's own JSON server, which can't be had here: a small working replacement on
// the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port, written from the client's
// requests alone. Users, devices and mission downloads are kept in memory; the catalog (levels,
// gifts, missions, parameters) comes from catalog.json beside this file. Every answer is computed
// from the request and that state. Compiled with the tests; the app does not ship it.
package com.purplebrain.giftiz.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GiftizServer {

	public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
	static final long DAY = 86_400_000L;
	private static final String PREFIX = "/resources/api/";
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	private static final String GCODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/** An account of the server. */
	public static class User {
		public long id;
		public String email;
		public String password;
		public boolean hasDefaultPassword;
		public String displayName;
		public String sharedKey;
		public int giftiz;
		public long xp;
		public int inAppCount;
		public int offerwallCount;
		public long sentPartnerId;
		public String gCode;
		public Long godfatherId;
		public int godsonCount;
		public final List<Long> realizedMissionIds = new ArrayList<Long>();
		public final List<Long> wonGiftIds = new ArrayList<Long>();
		public Long lastMissionTs;
		public long lastScratchTs;
		public JSONObject facebook;
		public JSONObject signup;
		public final Set<String> deviceUuids = new LinkedHashSet<String>();
	}

	/** A phone of the server, by its deviceUuid. */
	public static class Device {
		public String registrationId;
		public boolean wantsNotifTicket = true;
		public boolean hasBeenGodson;
		public final Set<Long> userIds = new LinkedHashSet<Long>();
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<String, Device> devices = new HashMap<String, Device>();
	/** Each mission_download: {userId, missionId, getGiftiz, ts}. */
	public final List<Object[]> missionDownloads = new ArrayList<Object[]>();
	/** How often each wheel outcome is drawn, from the catalog; a test may change them. */
	public final Map<String, Integer> spinWeights = new LinkedHashMap<String, Integer>();

	public final JSONObject catalog;
	private final JSONObject rules;
	private final Random random;
	private final Map<String, Integer> jackpotsToday = new HashMap<String, Integer>();
	private long nextUserId = 1;
	private HttpServer http;

	public GiftizServer(long seed) throws IOException, JSONException {
		random = new Random(seed);
		InputStream in = GiftizServer.class.getResourceAsStream("catalog.json");
		catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		rules = catalog.getJSONObject("rules");
		JSONObject weights = catalog.getJSONObject("spinWeights");
		for (String outcome : new String[] {"LOSE", "XP10", "XP20", "XP100", "GIFTIZ", "JACKPOT"}) {
			spinWeights.put(outcome, weights.getInt(outcome));
		}
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static GiftizServer start(long seed) throws IOException, JSONException {
		GiftizServer server = new GiftizServer(seed);
		server.listen(0);
		return server;
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
	}

	/** Answers again on the same port after stop(), with the state it had. */
	public void restart() throws IOException {
		listen(http.getAddress().getPort());
	}

	/** The base URL the app's URLUtil.SERVER_URL takes ("giftiz.server"). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized User userByEmail(String email) {
		for (User user : users.values()) {
			if (email.equals(user.email)) {
				return user;
			}
		}
		return null;
	}

	// ROUTING ************************************************************************************

	private static class Answer {
		final int code;
		final byte[] body;
		final String type;

		Answer(int code, byte[] body, String type) {
			this.code = code;
			this.body = body;
			this.type = type;
		}
	}

	private static Answer status(int code) {
		return new Answer(code, null, null);
	}

	private static Answer json(Object value) throws JSONException {
		return new Answer(200, value.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static Answer quoted(String value) throws JSONException {
		return json(JSONObject.quote(value));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
			String method = exchange.getRequestMethod();
			byte[] raw = exchange.getRequestBody().readAllBytes();
			JSONObject body = raw.length > 0 ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
			synchronized (this) {
				answer = route(method, path, body);
			}
		} catch (JSONException e) {
			answer = status(400);
		} catch (RuntimeException e) {
			answer = status(500);
		}
		if (answer.type != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.type);
		}
		// No kept-alive connections: a client never reuses one that a stop() has closed.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(answer.code, answer.body == null ? -1 : answer.body.length);
		if (answer.body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer.body);
			out.close();
		}
		exchange.close();
	}

	private Answer route(String method, String path, JSONObject body) throws JSONException, IOException {
		String[] parts = path.split("/");
		switch (method + " " + path) {
		case "POST v1/user_infos": return userInfos(body);
		case "GET v3/parameters": return json(parameters());
		case "PUT v1/mission_download": return missionDownload(body);
		case "POST v1/wheel_spin": return wheelSpin(body);
		case "PUT v1/user_create_or_login/email": return createOrLoginEmail(body);
		case "PUT v1/user_create_or_login/facebook": return createOrLoginFacebook(body);
		case "PUT v1/facebook_login_infos": return facebookLoginInfos(body);
		case "POST v1/scratch_ticket": return scratchTicket(body);
		case "PUT v1/check_gcode": return checkGCode(body);
		case "PUT v1/gcm_device_registration": return gcmRegistration(body);
		case "PUT v1/wants_notif_for_ticket": return wantsNotifForTicket(body);
		case "PUT v1/new_android_id": return newAndroidId(body);
		case "PUT v1/check_user": return checkUser(body);
		case "PUT v1/update_password": return updatePassword(body);
		case "PUT v1/simulate_mission_complete": return simulateMissionComplete(body);
		case "GET v1/faq": return new Answer(200, catalog.getString("faq").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		default:
			if ("GET".equals(method) && parts.length == 4 && "icon".equals(parts[1])) {
				return icon(parts[2], Long.parseLong(parts[3]));
			}
			if ("DELETE".equals(method) && parts.length == 3 && "gcm_device_registration".equals(parts[1])) {
				Device device = devices.get(URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
				if (device != null) {
					device.registrationId = null;
				}
				return status(200);
			}
			return status(404);
		}
	}

	// HELPERS ************************************************************************************

	/** The user whose userId and sharedKey the body carries, or null. */
	private User authenticate(JSONObject body) {
		User user = users.get(body.optLong("userId", -1));
		if (user == null || !user.sharedKey.equals(body.optString("sharedKey", null))) {
			return null;
		}
		return user;
	}

	private Device device(String deviceUuid) {
		Device device = devices.get(deviceUuid);
		if (device == null) {
			device = new Device();
			devices.put(deviceUuid, device);
		}
		return device;
	}

	private void seenOnDevice(User user, String deviceUuid) {
		if (deviceUuid != null) {
			user.deviceUuids.add(deviceUuid);
			device(deviceUuid).userIds.add(user.id);
		}
	}

	/** The level of an XP amount: the first level whose next-level XP is above it, or the last. */
	int level(long xp) throws JSONException {
		JSONArray levels = catalog.getJSONArray("levels");
		int level = 1;
		for (int i = 0; i < levels.length(); i++) {
			JSONObject l = levels.getJSONObject(i);
			level = l.getInt("l");
			if (xp < l.getLong("x")) {
				break;
			}
		}
		return level;
	}

	private JSONObject find(String list, long id) throws JSONException {
		JSONArray items = catalog.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getLong("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private String newGCode() throws JSONException {
		while (true) {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				code.append(GCODE_CHARS.charAt(random.nextInt(GCODE_CHARS.length())));
			}
			if (userByGCode(code.toString()) == null) {
				return code.toString();
			}
		}
	}

	private User userByGCode(String gCode) {
		for (User user : users.values()) {
			if (user.gCode.equals(gCode)) {
				return user;
			}
		}
		return null;
	}

	private User createUser(String email, String displayName, JSONObject body) throws JSONException {
		User user = new User();
		user.id = nextUserId++;
		user.email = email;
		user.displayName = displayName;
		user.sharedKey = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		user.giftiz = rules.getInt("startGiftiz");
		user.gCode = newGCode();
		user.signup = body;
		users.put(user.id, user);
		return user;
	}

	/** The fields that the account answers and user_infos share. */
	private static JSONObject balances(User user) throws JSONException {
		JSONObject out = new JSONObject();
		out.put("e", user.email);
		out.put("udn", user.displayName);
		out.put("x", user.xp);
		out.put("g", user.giftiz);
		out.put("ia", user.inAppCount);
		out.put("rspo", user.offerwallCount);
		out.put("hg", user.godfatherId != null);
		out.put("goco", user.godsonCount);
		return out;
	}

	private static JSONObject account(String status, User user) throws JSONException {
		JSONObject out = balances(user);
		out.put("status", status);
		out.put("i", user.id);
		out.put("sk", user.sharedKey);
		out.put("spi", user.sentPartnerId);
		out.put("gco", user.gCode);
		return out;
	}

	private static JSONObject statusOnly(String status) throws JSONException {
		JSONObject out = new JSONObject();
		out.put("status", status);
		return out;
	}

	// ENDPOINTS **********************************************************************************

	private Answer userInfos(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		JSONObject out = balances(user);
		out.put("lstd", user.lastScratchTs);
		out.put("lmd", user.lastMissionTs == null ? JSONObject.NULL : user.lastMissionTs);
		out.put("rmi", new JSONArray(user.realizedMissionIds));
		out.put("wfgi", new JSONArray(user.wonGiftIds));
		out.put("sup", user.hasDefaultPassword);
		return json(out);
	}

	private JSONObject parameters() throws JSONException {
		JSONObject out = new JSONObject(catalog.getJSONObject("parameters").toString());
		out.put("levels", catalog.getJSONArray("levels"));
		out.put("gifts", catalog.getJSONArray("gifts"));
		out.put("missions", catalog.getJSONArray("missions"));
		return out;
	}

	/** A 48 px image, its colour and shape made from the type and the id. */
	private Answer icon(String type, long id) throws IOException, JSONException {
		if (!("mission".equals(type) && find("missions", id) != null) && !"gift".equals(type)) {
			return status(404);
		}
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.7f, 0.9f));
		if ("mission".equals(type)) {
			g.fillRect(4, 4, 40, 40);
		} else {
			g.fillOval(4, 4, 40, 40);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Answer(200, png.toByteArray(), "image/png");
	}

	private Answer missionDownload(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		long missionId = body.getLong("idMission");
		if (find("missions", missionId) == null) {
			return status(400);
		}
		missionDownloads.add(new Object[] {user.id, missionId, body.optBoolean("getGiftiz"), System.currentTimeMillis()});
		return status(200);
	}

	private Answer wheelSpin(JSONObject body) throws JSONException {
		User user = authenticate(body);
		JSONObject gift = find("gifts", body.optLong("idGift", -1));
		if (gift == null) {
			return status(400);
		}
		if (user == null || gift.getInt("ml") > level(user.xp) || user.wonGiftIds.contains(gift.getLong("id"))) {
			return status(403);
		}
		String stockKey = gift.getLong("id") + "/" + System.currentTimeMillis() / DAY;
		int wonToday = jackpotsToday.getOrDefault(stockKey, 0);
		if (wonToday >= gift.getInt("stock")) {
			return status(204);
		}
		if (user.giftiz < 1) {
			return quoted("NO_MORE_GIFTIZ");
		}
		user.giftiz -= 1;
		String outcome = drawOutcome();
		switch (outcome) {
		case "XP10": user.xp += 10; break;
		case "XP20": user.xp += 20; break;
		case "XP100": user.xp += 100; break;
		case "GIFTIZ": user.giftiz += 1; break;
		case "JACKPOT":
			jackpotsToday.put(stockKey, wonToday + 1);
			user.wonGiftIds.add(gift.getLong("id"));
			if (gift.getLong("id") == 2) {
				user.giftiz += 4;
			} else if (gift.getLong("id") == 4) {
				user.giftiz += 7;
			}
			break;
		default:
		}
		return quoted(outcome);
	}

	private String drawOutcome() {
		int total = 0;
		for (int weight : spinWeights.values()) {
			total += weight;
		}
		int draw = random.nextInt(total);
		for (Map.Entry<String, Integer> entry : spinWeights.entrySet()) {
			draw -= entry.getValue();
			if (draw < 0) {
				return entry.getKey();
			}
		}
		return "LOSE";
	}

	private Answer createOrLoginEmail(JSONObject body) throws JSONException {
		String email = body.optString("email", "");
		String password = body.optString("password", "");
		if (!EMAIL.matcher(email).matches()) {
			return json(statusOnly("INVALID_EMAIL"));
		}
		if (password.length() < 4) {
			return json(statusOnly("INVALID_PASSWORD"));
		}
		User user = userByEmail(email);
		if (user == null) {
			if (body.optBoolean("isLogin")) {
				return json(statusOnly("UNEXISTING_EMAIL"));
			}
			user = createUser(email, email, body);
			user.password = password;
			user.hasDefaultPassword = DEFAULT_PASSWORD.equals(password);
			seenOnDevice(user, body.optString("deviceUuid", null));
			return json(account("CREATE_ACCOUNT_OK", user));
		}
		if (!password.equals(user.password)) {
			return json(statusOnly("EXISTING_EMAIL_LOGIN_KO"));
		}
		seenOnDevice(user, body.optString("deviceUuid", null));
		return json(account("EXISTING_EMAIL_LOGIN_OK", user));
	}

	private Answer createOrLoginFacebook(JSONObject body) throws JSONException {
		String fbId = body.optString("fb_id", null);
		String email = body.optString("fb_email", null);
		if (fbId == null || email == null || !EMAIL.matcher(email).matches()) {
			return json(statusOnly("INVALID_EMAIL"));
		}
		User user = null;
		for (User candidate : users.values()) {
			if (candidate.facebook != null && fbId.equals(candidate.facebook.optString("fb_id"))) {
				user = candidate;
			}
		}
		String status = "EXISTING_FACEBOOK_LOGIN_OK";
		if (user == null) {
			user = userByEmail(email);
			if (user != null && user.facebook != null) {
				// The email belongs to another Facebook profile.
				return json(statusOnly("EXISTING_FACEBOOK_LOGIN_KO"));
			}
			if (user == null) {
				user = createUser(email, body.optString("fb_name", email), body);
				status = "CREATE_ACCOUNT_OK";
			}
			user.facebook = body;
		}
		seenOnDevice(user, body.optString("deviceUuid", null));
		return json(account(status, user));
	}

	private Answer facebookLoginInfos(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		user.facebook = body;
		return status(200);
	}

	private Answer scratchTicket(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		long now = System.currentTimeMillis();
		if (now - user.lastScratchTs < DAY) {
			return json(0);
		}
		int amount = rules.getInt("scratchGiftiz");
		if (user.lastMissionTs != null && level(user.xp) >= rules.getInt("scratchLevelForIdleRule")) {
			JSONObject p = catalog.getJSONObject("parameters");
			long days = (now - user.lastMissionTs) / DAY;
			if (days >= p.getInt("db0")) {
				amount = 0;
			} else if (days >= p.getInt("db1")) {
				amount = 1;
			} else if (days >= p.getInt("db2")) {
				amount = 2;
			}
		}
		user.giftiz += amount;
		user.lastScratchTs = now;
		return json(amount);
	}

	private Answer checkGCode(JSONObject body) throws JSONException {
		User requester = authenticate(body);
		if (requester == null) {
			return status(403);
		}
		User owner = userByGCode(body.optString("gCode", "").toUpperCase());
		String result;
		if (owner == null) {
			result = "KO_INVALID_GCODE";
		} else if (owner == requester) {
			result = "KO_SAME_USER";
		} else if (requester.godfatherId != null || anyDeviceWasGodson(requester)) {
			result = "KO_DEVICE_ALREADY_BEEN_GODSON";
		} else if (isAncestor(requester, owner)) {
			result = "KO_CIRCULAR";
		} else if (owner.godsonCount >= rules.getInt("maxGodsons")) {
			result = "KO_TOO_MUCH_GODSON";
		} else {
			result = "OK";
			requester.godfatherId = owner.id;
			requester.giftiz += rules.getInt("gcodeBonus");
			owner.godsonCount++;
			owner.giftiz += rules.getInt("godfatherBonus");
			for (String deviceUuid : requester.deviceUuids) {
				device(deviceUuid).hasBeenGodson = true;
			}
		}
		JSONObject out = new JSONObject();
		out.put("result", result);
		if ("OK".equals(result)) {
			out.put("newGiftizAmount", requester.giftiz);
		}
		return json(out);
	}

	private boolean anyDeviceWasGodson(User user) {
		for (String deviceUuid : user.deviceUuids) {
			if (device(deviceUuid).hasBeenGodson) {
				return true;
			}
		}
		return false;
	}

	/** True when user is the godfather of other, or the godfather of one of its godfathers. */
	private boolean isAncestor(User user, User other) {
		Long godfatherId = other.godfatherId;
		while (godfatherId != null) {
			if (godfatherId == user.id) {
				return true;
			}
			godfatherId = users.get(godfatherId).godfatherId;
		}
		return false;
	}

	private Answer gcmRegistration(JSONObject body) throws JSONException {
		String deviceUuid = body.optString("deviceUuid", null);
		if (deviceUuid == null) {
			return status(400);
		}
		device(deviceUuid).registrationId = body.optString("registrationId", null);
		return status(200);
	}

	private Answer wantsNotifForTicket(JSONObject body) throws JSONException {
		String deviceUuid = body.optString("deviceUuid", null);
		if (deviceUuid == null) {
			return status(400);
		}
		device(deviceUuid).wantsNotifTicket = body.getBoolean("wants");
		return status(200);
	}

	private Answer newAndroidId(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		String deviceUuid = body.optString("deviceUuid", null);
		seenOnDevice(user, deviceUuid);
		if (deviceUuid != null) {
			device(deviceUuid).wantsNotifTicket = body.optBoolean("wantsNotifTicket", true);
		}
		return status(200);
	}

	private Answer checkUser(JSONObject body) throws JSONException {
		User user = userByEmail(body.optString("email", ""));
		if (user == null) {
			return quoted("USER_UNKNOWN");
		}
		return quoted(user.hasDefaultPassword ? "USER_KNOWN_WITH_DEFAULT_PASSWORD" : "USER_KNOWN_WITH_PASSWORD");
	}

	private Answer updatePassword(JSONObject body) throws JSONException {
		User user = userByEmail(body.optString("email", ""));
		String password = body.optString("password", "");
		if (user == null || !user.deviceUuids.contains(body.optString("deviceUuid", null))) {
			return status(403);
		}
		if (!user.hasDefaultPassword || password.length() < 4) {
			return status(400);
		}
		user.password = password;
		user.hasDefaultPassword = false;
		return status(200);
	}

	private Answer simulateMissionComplete(JSONObject body) throws JSONException {
		User user = authenticate(body);
		if (user == null) {
			return status(403);
		}
		long missionId = body.optLong("missionId", -1);
		JSONObject mission = find("missions", missionId);
		if (mission == null) {
			return status(400);
		}
		if (user.realizedMissionIds.contains(missionId)) {
			return status(200);
		}
		user.realizedMissionIds.add(missionId);
		user.xp += mission.getInt("xp");
		user.lastMissionTs = System.currentTimeMillis();
		for (Object[] download : missionDownloads) {
			if (download[0].equals(user.id) && download[1].equals(missionId) && Boolean.TRUE.equals(download[2])) {
				user.giftiz += mission.getInt("g");
				user.inAppCount++;
				break;
			}
		}
		return status(201);
	}
}
