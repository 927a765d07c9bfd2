/*
 * Computes MD5 digests rendered as hex text.
 */
package com.talrinor.sgm.client.util.digest;

import com.talrinor.sgm.client.util.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /**
     * Lower-case hex of the MD5 of the text's UTF-8 bytes.
     */
    public static String md5Hex(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(Charsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints each signed byte as two lower-case digits, so -1 becomes ff and 10
                // becomes 0a, giving 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
