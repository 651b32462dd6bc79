/*
 * Stand-in for the platform's short id: 16 random characters from letters and digits.
 */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid16 {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return new Uuid16(builder.toString());
    }

    @Override
    public String toString() {
        return value;
    }
}
