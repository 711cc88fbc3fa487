package com.vallelia.jcs.iam.keystone.test;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

import javax.crypto.Mac;

public class Utility
{
    private static final String UPPER   = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER   = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGIT   = "0123456789";
    private static final String SPECIAL = "!@#$%&*";

    private static final SecureRandom random = new SecureRandom();

    // Counter giving unique suffixes (seeds) to the names of a run; set from the command line's seed
    private static int next = 0;

    /*
     * Random password of the given length with at least one upper case letter, one lower case letter,
     * one digit and one special character.
     */
    public static String generateRandomPassword(int length) {
        String all = UPPER + LOWER + DIGIT + SPECIAL;
        List<Character> chars = new ArrayList<Character>();

        chars.add(UPPER.charAt(random.nextInt(UPPER.length())));
        chars.add(LOWER.charAt(random.nextInt(LOWER.length())));
        chars.add(DIGIT.charAt(random.nextInt(DIGIT.length())));
        chars.add(SPECIAL.charAt(random.nextInt(SPECIAL.length())));
        while (chars.size() < length)
            chars.add(all.charAt(random.nextInt(all.length())));

        Collections.shuffle(chars, random);
        StringBuilder sb = new StringBuilder();
        for (Character c : chars)
            sb.append(c);
        return sb.toString();
    }

    public static synchronized String getNext() {
        return String.valueOf(next++);
    }

    public static synchronized void setNext(int value) {
        next = value;
    }

    // Random number of the given count of digits (no leading zero)
    public static String getRandomNumber(int digits) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + random.nextInt(9)));
        while (sb.length() < digits)
            sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    // Timestamp parameter: yyyy-MM-dd'T'HH:mm:ss'Z' in UTC
    public static String getDateString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /*
     * Canonical query string of the V2 signature: enc(key)=enc(value) for each key in order and each of
     * its values (a List gives each element), joined by '&'.
     */
    public static String canonicalize(SortedMap<String, Object> sortedParamMap) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, Object>> it = sortedParamMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            List<Object> values = new ArrayList<Object>();
            if (entry.getValue() instanceof List)
                values.addAll((List<?>) entry.getValue());
            else
                values.add(entry.getValue());
            for (Object value : values) {
                if (sb.length() > 0)
                    sb.append("&");
                sb.append(percentEncodeRfc3986(entry.getKey()));
                sb.append("=");
                sb.append(percentEncodeRfc3986(String.valueOf(value)));
            }
        }
        return sb.toString();
    }

    private static String percentEncodeRfc3986(String s) {
        try {
            return URLEncoder.encode(s, Constants.UTF8_CHARSET)
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String hmac(String stringToSign, Mac mac) {
        try {
            byte[] rawHmac = mac.doFinal(stringToSign.getBytes(Constants.UTF8_CHARSET));
            return Base64.getEncoder().encodeToString(rawHmac);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(Constants.UTF8_CHARSET + " is unsupported!", e);
        }
    }

    // Account ids handed to services: 12 decimal digits
    public static boolean IsValidAccountIdForService(String accountId) {
        return accountId != null && accountId.matches("[0-9]{12}");
    }

    // User ids handed to services: 12 decimal digits
    public static boolean IsValidUserIdForService(String userId) {
        return userId != null && userId.matches("[0-9]{12}");
    }
}
