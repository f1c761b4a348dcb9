/*
 * Replacement for the AppsFlyer servers, which can't be had here: a small working HTTP server on
 * 127.0.0.1 for the paths of AppsFlyerLib's addresses. It records launches, events, stats and
 * uninstalls; answers install_data for a device with attribution worked out from that device's
 * recorded launch (the referrer's pid and c become media_source and campaign, Non-organic, else
 * Organic; 404 when it has seen no launch); and checks purchase signatures with the given public
 * key. routeHttpsHere() is the host's part: it sends every https address to this server.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class AppsFlyerServer implements HttpHandler {
	public static final String PORT_PROPERTY = "replacement.https.port";
	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();

	/** One request the server took: its path, query and JSON body. */
	public static class Request {
		public final String path;
		public final Map<String, String> query;
		public final JSONObject body;

		Request(String path, Map<String, String> query, JSONObject body) {
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	public AppsFlyerServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Sends every https address to this server, as plain http; the factory is installed once. */
	public void routeHttpsHere() {
		System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					if (!"https".equals(protocol)) {
						return null;
					}
					return new URLStreamHandler() {
						protected URLConnection openConnection(URL url) throws IOException {
							return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
						}
					};
				}
			});
		} catch (Error alreadyInstalled) {
			// an earlier host part installed it; it reads the port property on each connection
		}
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Http.form(exchange.getRequestURI().getRawQuery());
		try {
			byte[] raw = Http.body(exchange);
			JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, "UTF-8"));
			if (path.startsWith("/install_data/v3/")) {
				installData(exchange, query.get("device_id"));
				return;
			}
			requests.add(new Request(path, query, body));
			if (path.equals("/validate-android-signature")) {
				boolean valid = verify(body.optString("public-key"), body.optString("sig-data"), body.optString("signature"));
				Http.send(exchange, 200, "application/json", new JSONObject().put("result", valid).toString());
			} else if (path.equals("/api/v4/androidevent") || path.equals("/stats") || path.equals("/api/v4/uninstall")) {
				Http.send(exchange, 200, "text/plain", "ok");
			} else {
				Http.send(exchange, 404, "text/plain", "not found");
			}
		} catch (JSONException e) {
			Http.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	private void installData(HttpExchange exchange, String deviceId) throws IOException, JSONException {
		Request launch = null;
		for (Request request : requests) {
			if (request.path.equals("/api/v4/androidevent") && !request.body.has("eventName")
					&& String.valueOf(deviceId).equals(request.body.optString("uid"))) {
				launch = request;
			}
		}
		if (launch == null) {
			Http.send(exchange, 404, "text/plain", "no launch seen for this device");
			return;
		}
		Map<String, String> referrer = Http.form(launch.body.optString("referrer", null));
		JSONObject data = new JSONObject().put("iscache", "false");
		if (referrer.containsKey("pid")) {
			data.put("af_status", "Non-organic").put("media_source", referrer.get("pid"));
			if (referrer.containsKey("c")) {
				data.put("campaign", referrer.get("c"));
			}
		} else {
			data.put("af_status", "Organic");
		}
		Http.send(exchange, 200, "application/json", data.toString());
	}

	private static boolean verify(String publicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
