/*
 * Replacement for the Twitter API, which can't be had here: a small working HTTP server on
 * 127.0.0.1 for the calls twitter4j makes. It issues request and access tokens (its authorize page
 * approves at once, redirecting to the callback with a verifier), answers verify_credentials,
 * keeps the statuses posted (with the size of their media and their location) and serves them as
 * the home timeline. An unknown token gets 401, an empty status or one over 280 characters 403, as Twitter's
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

/**
 * Runs a single synchronized handler for every path, so token maps, users and stored statuses
 * change one request at a time. A request token from request_token must pass through authorize or
 * authenticate, which stores its verifier, before access_token trades it for a new numbered user
 * whose access token gates every 1.1 call. Parameters merge the query, a form body and the OAuth
 * header, and the header's value wins for any oauth_ key.
 */
public class TwitterApiServer implements HttpHandler {
	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
	private final Map<String, String> requestCallbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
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

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// Only values are read from the OAuth header; unlike Twitter, the consumer key, nonce,
			// timestamp and signature are never checked here, so any signature is accepted.
			Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = Http.body(exchange);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(Http.form(new String(body, "UTF-8")));
			}
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getKey().startsWith("oauth_") && !oauth.containsKey(param.getKey())) {
					oauth.put(param.getKey(), param.getValue());
				}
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
					// Unlike Twitter's home timeline, which holds the user's own and followed
					// accounts' tweets and pages by count, this returns every stored status of
					// every user, newest first, ignoring paging parameters.
					for (int i = statuses.size() - 1; i >= 0; i--) {
						timeline.put(statuses.get(i));
					}
					Http.send(exchange, 200, "application/json", timeline.toString());
				} else if (path.equals("/1.1/statuses/update.json")) {
					updateStatus(exchange, user, params, 0);
				} else if (path.equals("/1.1/statuses/update_with_media.json")) {
					Map<String, byte[]> parts = multipart(body, contentType);
					for (Map.Entry<String, byte[]> part : parts.entrySet()) {
						if (!part.getKey().equals("media[]")) {
							params.put(part.getKey(), new String(part.getValue(), "UTF-8"));
						}
					}
					if (!parts.containsKey("media[]") || parts.get("media[]").length == 0) {
						error(exchange, 403, 324, "The media parameter is missing.");
						return;
					}
					updateStatus(exchange, user, params, parts.get("media[]").length);
				} else {
					error(exchange, 404, 34, "Sorry, that page does not exist.");
				}
			}
		} catch (JSONException e) {
			error(exchange, 500, 131, String.valueOf(e.getMessage()));
		}
	}

	private void updateStatus(HttpExchange exchange, JSONObject user, Map<String, String> params, int mediaSize) throws IOException, JSONException {
		String text = params.get("status");
		if ((text == null || text.trim().isEmpty()) && mediaSize == 0) {
			error(exchange, 403, 170, "Missing required parameter: status.");
			return;
		}
		// Counts plain code points, whereas Twitter weighs some characters double and counts each
		// link as a fixed length.
		if (text != null && text.codePointCount(0, text.length()) > 280) {
			error(exchange, 403, 186, "Status is over 280 characters.");
			return;
		}
		long id = ids.incrementAndGet();
		JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text == null ? "" : text)
				.put("created_at", date(new Date())).put("user", user);
		if (params.containsKey("lat") && params.containsKey("long")) {
			status.put("geo", new JSONObject().put("type", "Point").put("coordinates",
					new JSONArray().put(Double.parseDouble(params.get("lat"))).put(Double.parseDouble(params.get("long")))));
		}
		if (mediaSize > 0) {
			status.put("media_size", mediaSize);
		}
		statuses.add(status);
		Http.send(exchange, 200, "application/json", status.toString());
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		String text = new String(body, "ISO-8859-1");
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
		for (int start = text.indexOf(boundary); start >= 0;) {
			int next = text.indexOf("\r\n" + boundary, start + boundary.length());
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = text.substring(start, headersEnd);
			int name = headers.indexOf("name=\"") + 6;
			parts.put(headers.substring(name, headers.indexOf('"', name)), text.substring(headersEnd + 4, next).getBytes("ISO-8859-1"));
			start = next + 2;
		}
		return parts;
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
