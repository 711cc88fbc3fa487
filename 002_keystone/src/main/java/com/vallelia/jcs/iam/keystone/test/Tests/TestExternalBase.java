/*
 * Shared helpers for the external API tests: an optional console user set by the constructor,
 * query path normalisation, two HMAC signers, and a routine that adds either access-key parameters
 * or the token header. The version-2 signer sorts the parameters, canonicalises them through
 * Utility, and signs verb, host, path and query joined by newlines with HMAC-SHA256. The other
 * signer applies HMAC-SHA1 to raw data and Base64-encodes the result.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.MultivaluedMap;

public abstract class TestExternalBase extends TestBase {
    protected IamUser consoleUser;

    public TestExternalBase() {
    }

    public TestExternalBase(IamUser consoleUser) {
        this.consoleUser = consoleUser;
    }

    public IamUser getConsoleUser() {
        return consoleUser;
    }

    // Query API path for a version prefix ("/v3", "" or "/"): the prefix with one trailing slash
    protected static String QueryPath(String prefix) {
        // Examples: "/v3" becomes "/v3/", "/" stays "/", and "" becomes "/".
        return prefix.endsWith("/") ? prefix : prefix + "/";
    }

    //Calculate signature as per version2
    protected static String CalculateV2SignatureNonUrlEncoded(String host, String path, String verb, MultivaluedMap<String, String> queryStringParams, String secretKey) {
        Mac mac = null;
        // Any failure while building the key or the MAC is logged, and null is returned rather
        // than thrown.
        try {
            byte[] secretKeyBytes = secretKey.getBytes("UTF-8");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, "HmacSHA256");

            mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.logStackTrace(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.logStackTrace(e);
            return null;
        } catch (InvalidKeyException e) {
            Log.logStackTrace(e);
            return null;
        }

        // TreeMap orders keys by case-sensitive String order (uppercase before lowercase), so the
        // canonical query does not depend on insertion order.
        SortedMap<String, Object> sortedParamMap = new TreeMap<String, Object>(queryStringParams);
        String canonicalQS = Utility.canonicalize(sortedParamMap);
        // Example: verb GET, host h and path /v3/ give "GET\nh\n/v3/\n" followed by the canonical
        // query.
        String toSign = verb + "\n" + host + "\n" + path + "\n" + canonicalQS;
        return Utility.hmac(toSign, mac);
    }

    protected static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
        String result;
        try {

            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // Uses the standard Base64 alphabet. The key and data bytes above come from the
            // platform default charset.
            byte[] resultBase64 = Base64.getEncoder().encode(rawHmac);
            result = new String(resultBase64, "UTF-8");

        } catch (Exception e) {
            // Every failure, including an invalid key, is rethrown as SignatureException carrying
            // the cause's message.
            throw new SignatureException("Failed to generate HMAC : "+ e.getMessage());
        }
        return result;
    }

    protected static void AddGeneralQueryParams(String host, String path, String verb, boolean useAccessKey, String accessKey, String secretKey,
     String token, MultivaluedMap<String, String> queryParams, java.util.Map<String, String> headerMap, boolean isEc2, String consoleToken) {
        // Access-key mode touches only queryParams and token mode only headerMap, so the unused
        // one may be null. Without isEc2 no Signature is added, and this routine never sets
        // Version, leaving any signing to the caller.
        if(useAccessKey) {
            queryParams.add("JCSAccessKeyId", accessKey  + "");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));

            if(isEc2) {
                String signature = CalculateV2SignatureNonUrlEncoded(host, path, verb, queryParams, secretKey);
                queryParams.add("Signature", signature);
            }
        }
        else {
            // A console token is appended after an underscore, e.g. token "abc" with console token
            // "xyz" gives "abc_xyz".
            headerMap.put("X-Auth-Token", token + (consoleToken != null ? "_" + consoleToken : ""));
        }
    }
}
