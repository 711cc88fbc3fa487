package com.vallelia.jcs.iam.keystone.test;

public class Constants {

	public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
	public static final String UTF8_CHARSET = "UTF-8";
	public static final String USER_AGENT = "Mozilla/5.0";

	public static final String X_SUBJECT_TOKEN = "X-Subject-Token";
	public static final String X_AUTH_TOKEN = "X-Auth-Token";

	public static String host = "iam.staging.example";

	// Port of every request: portStr is ":<port>" (or "" for the protocol's default port), portInt the number
	public static String portStr = ":5000";
	public static int portInt = 5000;
	public static final String protocol = "http://";

	public static final String ACCESS_KEY_NAME = "JCSAccessKeyId";
	public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	
	public static boolean useSecure = true;

	// Path prefixes of the APIs: "/v3" and "/v2.0", or "" when the server serves them at the root path
	public static boolean useRootPath = false;
	public static String api_version_path = "/v3";
	public static String ec2_api_version_path = "/v2.0";
}
