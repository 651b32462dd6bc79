/*
 * Stand-in for the platform's session: it holds the page cache of every page opened in this
 * process by page id, so a form reaches its opener's cache through the opener's page id.
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IPageCache> pageCaches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, id -> new PageCache());
    }

    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
