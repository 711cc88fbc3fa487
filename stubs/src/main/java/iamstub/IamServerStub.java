// Stand-in for the JCS IAM server: entry point, HTTP(S) server and router.
package iamstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the JCS IAM server (the keystone-based IAM server the 002_keystone client tests), which can't be had.
 *
 * Usage: java -jar IamServerStub.jar [port] [https <keystore> <storepass>]   (default port 5000, plain HTTP)
 * Listens on 127.0.0.1 only; state is in memory, starting with the accounts of TestRootAccount (Provision).
 *
 * Routing: a path is "{prefix}{subPath}" with prefix "/v3", "/v2.0" or "" and a trailing "/" ignored;
 * subPath "" is the query API (GET ...?Action=X, see QueryApi), other subPaths go to handlers registered
 * with route(method, subPath, handler).
 */
public class IamServerStub
{
	/** A handler for one method + subPath. */
	public interface Handler
	{
		void handle(Req r) throws Exception;
	}

	static final String[] PREFIXES = { "/v3", "/v2.0", "" };

	/** subPath -> method -> handler */
	private static final Map<String, Map<String, Handler>> routes = new LinkedHashMap<String, Map<String, Handler>>();

	/** Registers a handler for method (GET/POST/DELETE) on {prefix}subPath, e.g. route("POST", "/ec2-auth-ex", AuthApi::ec2Auth). */
	public static synchronized void route(String method, String subPath, Handler h) {
		routes.computeIfAbsent(subPath, k -> new LinkedHashMap<String, Handler>()).put(method, h);
	}

	private static boolean registered;

	/** Every part of the stand-in registers its paths and Actions here. */
	static synchronized void registerAll() {
		if (registered)
			return;
		registered = true;
		QueryApi.register();      // GET {prefix} ?Action=...
		TokenApi.register();      // {prefix}/auth/tokens
		AccountApi.register();    // CreateAccount, ResetPassword
		UserApi.register();       // users, credentials, /no-ops
		GroupApi.register();      // groups
		PolicyApi.register();     // user-based policies, GetUserSummary
		ResourcePolicyApi.register(); // resource-based policies
		AuthApi.register();       // ec2-auth, sign-auth, token-auth (+ -ex)
		UrlTokenApi.register();   // presigned URL and preauth tokens
	}

	private final Store store;

	IamServerStub(Store store) {
		this.store = store;
	}

	/** Starts a plain HTTP stand-in on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
	public static HttpServer start(int port) throws IOException {
		return start(port, null, null);
	}

	/** As start(port); with a keystore (JKS/PKCS12) and its password, an HTTPS server. */
	public static HttpServer start(int port, String keystore, String storePass) throws IOException {
		registerAll();
		Store store = new Store();
		Provision.provision(store);
		IamServerStub stub = new IamServerStub(store);
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
		HttpServer server;
		if (keystore != null) {
			HttpsServer s = HttpsServer.create(addr, 0);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, storePass)));
			server = s;
		} else {
			server = HttpServer.create(addr, 0);
		}
		server.createContext("/", stub::dispatch);
		server.setExecutor(Executors.newCachedThreadPool(run -> {
			Thread t = new Thread(run, "iam-stub");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	static SSLContext sslContext(String keystore, String storePass) throws IOException {
		try (InputStream in = new FileInputStream(keystore)) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(in, storePass.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storePass.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot load keystore " + keystore + ": " + e.getMessage(), e);
		}
	}

	/** Finds the handler for {prefix}subPath; null when none. Sets found[0] to the subPath matched. */
	static Handler resolve(String method, String rawPath, String[] found) {
		String p = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
		if (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		if ("/".equals(p))
			p = "";
		for (String prefix : PREFIXES) {
			if (!p.startsWith(prefix))
				continue;
			String sub = p.substring(prefix.length());
			if (!sub.isEmpty() && !sub.startsWith("/"))
				continue;
			Map<String, Handler> byMethod = routes.get(sub);
			if (byMethod == null)
				continue;
			found[0] = sub;
			Handler h = byMethod.get(method);
			if (h != null)
				return h;
			return r -> r.error(405, "Method not allowed");
		}
		return null;
	}

	void dispatch(HttpExchange ex) throws IOException {
		Req r = null;
		try {
			String[] found = new String[1];
			Handler h = resolve(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getRawPath(), found);
			r = new Req(ex, store, found[0]);
			if (h == null) {
				r.error(404, "No such path");
				return;
			}
			synchronized (store) {
				h.handle(r);
			}
			if (!r.replied())
				r.status(500);
		} catch (ApiError e) {
			if (r != null)
				r.error(e.status, e.getMessage());
			else
				ex.sendResponseHeaders(e.status, -1);
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.error(500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 5000;
		String keystore = null, pass = null;
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		if (args.length > 1) {
			if (!"https".equalsIgnoreCase(args[1]) || args.length < 4) {
				System.err.println("Usage: java -jar IamServerStub.jar [port] [https <keystore> <storepass>]");
				System.exit(1);
			}
			keystore = args[2];
			pass = args[3];
		}
		HttpServer s = start(port, keystore, pass);
		System.out.println("JCS IAM server stand-in listening on " + (keystore != null ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort());
	}
}
