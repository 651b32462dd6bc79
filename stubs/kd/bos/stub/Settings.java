/*
 * Stand-in for the platform's configuration: each setting is read from a system property (for
 * example kd.base.url) or, failing that, from the environment variable of the same name in upper
 * case with dots turned into underscores (KD_BASE_URL).
 */
package kd.bos.stub;

public final class Settings {

    private Settings() {
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
