/*
 * Replaces the JVM-wide HttpsURLConnection defaults with a TLS socket factory and a host name
 * verifier. The factory's trust manager accepts any certificate chain, and the verifier returns
 * true for any name. The installed flag, read and set inside the synchronized method, makes later
 * calls return at once after one success. If setup throws, the stack trace is logged and the flag
 * stays false, so the next call tries again.
 */
package com.vallelia.jcs.iam.keystone.test.http;

import com.vallelia.jcs.iam.keystone.Log.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Makes HttpsURLConnection accept every server certificate and host name (test servers with
 * self-signed certificates).
 */

public class SSLUtilities {

	private static boolean installed = false;

	public static synchronized void trustAllHttpsCertificates() {
		if (installed)
			return;
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, new java.security.SecureRandom());
			// HttpsURLConnection instances created after this line inherit the new factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
			installed = true;
		} catch (Exception e) {
			Log.logStackTrace(e);
		}
	}
}
