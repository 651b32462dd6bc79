/*
 * Stand-in for the platform's encoder: bytes become URL-safe Base64 text without padding, so they
 * can travel in a URL.
 */
package kd.bos.encrypt;

import java.util.Base64;

public class Encrypters {

    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
