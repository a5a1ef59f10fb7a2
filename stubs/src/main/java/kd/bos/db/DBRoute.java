/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.db;

/** The database a statement goes to; the stand-in has one store for all. */
public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
