/*
 * Stand-in for the platform's database routes. Only the base database is served.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    String getRouteKey() {
        return routeKey;
    }
}
