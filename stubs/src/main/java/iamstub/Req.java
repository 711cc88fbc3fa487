// Stand-in for the JCS IAM server: one request (params, headers, body) and the reply helpers.
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request as the handlers see it. A query parameter name given twice is refused (400).
 */
public final class Req
{
	public static final ObjectMapper JSON = new ObjectMapper();

	public final HttpExchange ex;
	public final Store store;
	public final String method;      // GET, POST, DELETE
	public final String path;        // raw path as on the wire, e.g. "/v3/", "/v3", "/", "/v3/auth/tokens"
	public final String subPath;     // path after the version prefix, e.g. "", "/auth/tokens"
	public final Map<String, String> params;  // the value of each name, in wire order
	public final String body;        // "" when none
	private boolean replied;

	Req(HttpExchange ex, Store store, String subPath) throws IOException {
		this.ex = ex;
		this.store = store;
		this.method = ex.getRequestMethod().toUpperCase();
		this.path = ex.getRequestURI().getRawPath() == null ? "/" : ex.getRequestURI().getRawPath();
		this.subPath = subPath;
		this.params = Collections.unmodifiableMap(parseQuery(ex.getRequestURI().getRawQuery()));
		this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Form-decodes a raw query string; a repeated name is a 400. */
	public static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (m.putIfAbsent(k, v) != null)
				throw ApiError.badRequest("Repeated parameter " + k);
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---------------------------------------------------------------- reading

	public String param(String name) {
		return params.get(name);
	}

	/** The parameter, or 400 when absent or empty. */
	public String required(String name) {
		String v = params.get(name);
		if (v == null || v.isEmpty())
			throw ApiError.badRequest("Missing parameter " + name);
		return v;
	}

	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** Host the client signed: the Host header without port (V2 signatures never include the port). */
	public String host() {
		String h = header("Host");
		if (h == null || h.isEmpty())
			return "localhost";
		if (h.startsWith("[")) {
			int e = h.indexOf(']');
			return e > 0 ? h.substring(0, e + 1) : h;
		}
		int c = h.indexOf(':');
		return c >= 0 ? h.substring(0, c) : h;
	}

	/** The JSON body, or 400 when it is not JSON. */
	public JsonNode json() {
		try {
			JsonNode n = JSON.readTree(body);
			if (n == null || n.isMissingNode())
				throw ApiError.badRequest("Empty body");
			return n;
		} catch (IOException e) {
			throw ApiError.badRequest("Malformed JSON body");
		}
	}

	/** Text of a JSON node, null when missing, null or empty. */
	public static String text(JsonNode n) {
		if (n == null || n.isMissingNode() || n.isNull())
			return null;
		String s = n.asText();
		return s.isEmpty() ? null : s;
	}

	// ---------------------------------------------------------------- replying

	public boolean replied() {
		return replied;
	}

	/** Sets a response header (the JDK server sends the name capitalised its own way, e.g. "X-subject-token"). */
	public void header(String name, String value) {
		ex.getResponseHeaders().set(name, value);
	}

	/** Status with a JSON body (object built with obj(...) / list / any Jackson-serialisable value). */
	public void json(int status, Object body) throws IOException {
		byte[] b = JSON.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(status, b);
	}

	/** Status without body (204, and 200/201 without content). */
	public void status(int status) throws IOException {
		send(status, null);
	}

	public void error(int status, String message) throws IOException {
		json(status, obj("error", obj("code", status, "message", message)));
	}

	private void send(int status, byte[] b) throws IOException {
		if (replied)
			return;
		replied = true;
		if (b == null || b.length == 0 || status == 204) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}

	/** Ordered map from key/value pairs: obj("user", obj("id", id, "name", name)). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(String.valueOf(kv[i]), kv[i + 1]);
		return m;
	}
}
