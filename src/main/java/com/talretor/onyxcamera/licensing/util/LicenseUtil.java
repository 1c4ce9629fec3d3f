package com.talretor.onyxcamera.licensing.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseUtil {

    /** UDID key for the license query string. */
    public static final String UDID = "udid";
    /** License key for the license query string. */
    public static final String KEY = "key";
    /** Use count key for the license query string. */
    public static final String USE_COUNT = "use_count";
    /** Onyx init key for the license query string. */
    public static final String ONYX_INIT = "onyx_init";

    public static final String TYPE = "type";
    public static final String REQUEST_STATUS = "request_status";
    public static final String CYCLE = "cycle";
    public static final String INTERVAL = "interval";

    /** Keys of the query string parameters, in order: Key, Udid, Use Count, Onyx Init. */
    public static final String[] queryParams = {KEY, UDID, USE_COUNT, ONYX_INIT};



    /**
     * Encode the License Query using the queryParams as the K/V pairs.
     * @param key Value for the {@code KEY} param of the query string.
     * @param udid Value for the {@code UDID} param of the query string.
     * @param use_count Value for the {@code USE_COUNT} param of the query string.
     * @param onyx_init Value for the {@code ONYX_INIT} param of the query string.
     *
     * @return Encoded license query string.
     */
    public static String encodeLicenseQuery(String key, String udid, int use_count, String onyx_init) {
        // Values are inserted as given, without escaping, in queryParams order. Example: key
        // "1234", udid "abc", use_count 3, onyx_init "x" gives
        // "key=1234&udid=abc&use_count=3&onyx_init=x".
        String encoded = queryParams[0] + "=" + key + "&";
        encoded += queryParams[1] + "=" + udid + "&";
        encoded += queryParams[2] + "=" + use_count + "&";
        encoded += queryParams[3] + "=" + onyx_init;
        return encoded;
    }

    public static String toMd5Hash(String msg) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(msg.getBytes(), 0, msg.length());
        // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so the result
        // can be shorter than 32 hex digits.
        return new BigInteger(1, digest.digest()).toString(16);
    }

    public static boolean isLicenseFormatCorrect(String license) {
        // The whole string must match, e.g. "1234-5678-9012-3-4". A null license throws
        // NullPointerException.
        return license.matches("\\d{4}-\\d{4}-\\d{4}-\\d-\\d");
    }

}
