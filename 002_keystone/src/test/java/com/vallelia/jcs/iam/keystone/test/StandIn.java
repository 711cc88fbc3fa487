package com.vallelia.jcs.iam.keystone.test;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: the IAM server stand-in on a free port, the programs run in a child JVM, plain requests to the stand-in. */
public class StandIn {
	public static final String START = "com.vallelia.jcs.iam.keystone.test.JcsIamKeystoneTest";
	public static final String LOAD = "com.vallelia.jcs.iam.keystone.test.LoadTest";

	private final HttpServer server;
	public final String port;

	public StandIn() throws Exception {
		this(null);
	}

	/** Over HTTPS when a keystore (password "changeit") is given. */
	public StandIn(String keystore) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		server = keystore == null ? iamstub.IamServerStub.start(0) : iamstub.IamServerStub.start(0, keystore, "changeit");
		port = "" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Exit code and output (stdout and stderr) of a program run through its main class in a child JVM. */
	public static class Run {
		public int exit;
		public String out;

		/** The end of the output, for failure messages. */
		public String tail() {
			return out.substring(Math.max(0, out.length() - 4000));
		}
	}

	public static Run run(String mainClass, String... args) throws Exception {
		return runWith(new String[0], mainClass, args);
	}

	public static Run runWith(String[] jvmOptions, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(Arrays.asList(jvmOptions));
		// The child gets this JVM's class path, so it finds the programs and the server classes.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into the output that out holds.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Run r = new Run();
		// Reading to the end before waiting keeps the child from blocking on a full pipe. The read
		// returns only when the child closes its output, so the 120 s limit counts from then.
		r.out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		r.exit = p.exitValue();
		return r;
	}

	/** A request to the stand-in: { status, X-Subject-Token, body }. */
	public String[] http(String method, String path, String authToken, String body) throws Exception {
		// Always plain http, whichever way the StandIn was started.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (authToken != null)
			c.setRequestProperty("X-Auth-Token", authToken);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// Error statuses carry their body on the error stream, which may be null.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		// The header is null when the reply has none.
		return new String[] { "" + status, c.getHeaderField("X-Subject-Token"), text };
	}

	/** Status of a password login (clear password) of a root user to the stand-in, and its token. */
	public String[] login(String accId, String name, String password) throws Exception {
		// Name and password go into the JSON unescaped, so they must hold no quote or backslash.
		return http("POST", "/v3/auth/tokens", null, "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{\"name\":\""
				+ name + "\",\"account\":{\"id\":\"" + accId + "\"},\"password\":\"" + password + "\"}}}}}");
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
