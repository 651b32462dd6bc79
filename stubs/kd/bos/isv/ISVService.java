/*
 * Stand-in for the platform's ISV service: the developer's ISV id comes from the setting kd.isv.id,
 * by default dev. Setting it to the platform owner's id (TablePlugin's KING_DEE) gives the owner's
 * naming.
 */
package kd.bos.isv;

import kd.bos.stub.Settings;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("kd.isv.id", "dev"));
    }

    public static class ISVInfo {

        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
