/*
 * Reads the signing switch, user and salt from SgmProperties once, when the class loads, and
 * builds MD5 request signatures. Property changes made after loading do not reach these constants.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.client.config.SgmProperties;
import com.talrinor.sgm.client.util.digest.DigestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtil {

    public static final boolean SECURITY_ENABLE = Boolean.parseBoolean(SgmProperties.getValueInProperties("sgm.security.enable", "false"));

    public static final String SECURITY_USER = SgmProperties.getValueInProperties("sgm.security.user");

    public static final String SECURITY_SALT = SgmProperties.getValueInProperties("sgm.security.salt");

    /**
     * md5Hex of user + the params as key=value pairs sorted by key and joined with "&amp;" (each
     * value of a key in order) + timestamp + nonce + salt.
     */
    public static String md5Sign(String user, String salt, String timestamp, String nonce, Map<String, String[]> params) {
        List<String> pairs = new ArrayList<String>();
        if (params != null) {
            // The TreeMap copy sorts keys, so {b=[2], a=[1,3]} signs as a=1&a=3&b=2 whatever the
            // input map's order.
            for (Map.Entry<String, String[]> entry : new TreeMap<String, String[]>(params).entrySet()) {
                for (String value : entry.getValue()) {
                    // A null value signs as an empty text, giving "k=".
                    pairs.add(entry.getKey() + "=" + StringUtils.defaultString(value));
                }
            }
        }
        // Null user or salt count as empty, but timestamp and nonce are concatenated as given, so
        // a null there becomes the text "null".
        return DigestUtils.md5Hex(StringUtils.defaultString(user) + StringUtils.join(pairs, "&") + timestamp + nonce
                + StringUtils.defaultString(salt));
    }
}
