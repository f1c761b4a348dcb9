/*
 * Replacement for the Twitter API, which can't be had here: a small working HTTP server on
 * 127.0.0.1 for the calls twitter4j makes. It issues request and access tokens (its authorize page
 * approves at once, redirecting to the callback with a verifier), answers verify_credentials,
 * keeps the statuses posted (with media ids and location) and serves them as the home timeline,
 * and answers media uploads. An unknown token gets 401 and an empty status 403, as Twitter's
 * error JSON. useForTwitter4j() points twitter4j's system properties at it.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class TwitterApiServer implements HttpHandler {
	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
	private final Map<String, String> requestCallbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<Long, Integer> mediaSizes = new HashMap<Long, Integer>();
	private final List<JSONObject> statuses = new ArrayList<JSONObject>();

	public TwitterApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void useForTwitter4j() {
		String base = baseUrl();
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.uploadBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<JSONObject> statuses() {
		return new ArrayList<JSONObject>(statuses);
	}

	public synchronized Integer mediaSize(long mediaId) {
		return mediaSizes.get(mediaId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = Http.body(exchange);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(Http.form(new String(body, "UTF-8")));
			}
			if (path.equals("/oauth/request_token")) {
				String token = UUID.randomUUID().toString();
				requestCallbacks.put(token, oauth.get("oauth_callback"));
				Http.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
				String token = params.get("oauth_token");
				if (!requestCallbacks.containsKey(token)) {
					error(exchange, 401, 89, "Invalid or expired token.");
					return;
				}
				String verifier = UUID.randomUUID().toString();
				verifiers.put(token, verifier);
				exchange.getResponseHeaders().set("Location", requestCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
				Http.send(exchange, 302, "text/plain", "");
			} else if (path.equals("/oauth/access_token")) {
				String token = oauth.get("oauth_token");
				String verifier = verifiers.remove(token);
				if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
					error(exchange, 401, 89, "Invalid or expired token.");
					return;
				}
				requestCallbacks.remove(token);
				long userId = ids.incrementAndGet();
				String accessToken = userId + "-" + UUID.randomUUID();
				users.put(accessToken, new JSONObject().put("id", userId).put("id_str", String.valueOf(userId))
						.put("name", "Player " + userId).put("screen_name", "player" + userId).put("created_at", date(new Date())));
				Http.send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID()
						+ "&user_id=" + userId + "&screen_name=player" + userId);
			} else {
				JSONObject user = users.get(oauth.get("oauth_token"));
				if (user == null) {
					error(exchange, 401, 89, "Invalid or expired token.");
				} else if (path.equals("/1.1/account/verify_credentials.json")) {
					Http.send(exchange, 200, "application/json", user.toString());
				} else if (path.equals("/1.1/statuses/home_timeline.json")) {
					JSONArray timeline = new JSONArray();
					for (int i = statuses.size() - 1; i >= 0; i--) {
						timeline.put(statuses.get(i));
					}
					Http.send(exchange, 200, "application/json", timeline.toString());
				} else if (path.equals("/1.1/statuses/update.json")) {
					updateStatus(exchange, user, params);
				} else if (path.equals("/1.1/media/upload.json")) {
					long mediaId = ids.incrementAndGet();
					mediaSizes.put(mediaId, mediaPart(body, contentType));
					Http.send(exchange, 200, "application/json", new JSONObject().put("media_id", mediaId)
							.put("media_id_string", String.valueOf(mediaId)).put("size", mediaSizes.get(mediaId)).toString());
				} else {
					error(exchange, 404, 34, "Sorry, that page does not exist.");
				}
			}
		} catch (JSONException e) {
			error(exchange, 500, 131, String.valueOf(e.getMessage()));
		}
	}

	private void updateStatus(HttpExchange exchange, JSONObject user, Map<String, String> params) throws IOException, JSONException {
		String text = params.get("status");
		String mediaIds = params.get("media_ids");
		if ((text == null || text.trim().isEmpty()) && mediaIds == null) {
			error(exchange, 403, 170, "Missing required parameter: status.");
			return;
		}
		long id = ids.incrementAndGet();
		JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text == null ? "" : text)
				.put("created_at", date(new Date())).put("user", user);
		if (params.containsKey("lat") && params.containsKey("long")) {
			status.put("geo", new JSONObject().put("type", "Point").put("coordinates",
					new JSONArray().put(Double.parseDouble(params.get("lat"))).put(Double.parseDouble(params.get("long")))));
		}
		if (mediaIds != null) {
			for (String mediaId : mediaIds.split(",")) {
				if (!mediaSizes.containsKey(Long.parseLong(mediaId))) {
					error(exchange, 400, 324, "The validation of media ids failed.");
					return;
				}
			}
			status.put("media_ids", mediaIds);
		}
		statuses.add(status);
		Http.send(exchange, 200, "application/json", status.toString());
	}

	/** The size of the multipart body's "media" part, or of the whole body when it is not multipart. */
	private static int mediaPart(byte[] body, String contentType) throws IOException {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return body.length;
		}
		String text = new String(body, "ISO-8859-1");
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
		int part = text.indexOf("name=\"media\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return part < 0 || end < 0 ? 0 : end - start;
	}

	private static Map<String, String> oauthHeader(String header) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth ")) {
			return values;
		}
		for (String pair : header.substring(6).split(",")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				values.put(pair.substring(0, i).trim(), URLDecoder.decode(pair.substring(i + 1).trim().replace("\"", ""), "UTF-8"));
			}
		}
		return values;
	}

	private static String date(Date date) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US).format(date);
	}

	private static void error(HttpExchange exchange, int code, int errorCode, String message) throws IOException {
		try {
			Http.send(exchange, code, "application/json", new JSONObject().put("errors",
					new JSONArray().put(new JSONObject().put("code", errorCode).put("message", message))).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
