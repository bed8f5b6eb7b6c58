package com.ibm.websphere.personalization.resources.cache;

import com.ibm.websphere.personalization.PersConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Named in-memory caches. An entry older than its timeout reads as missing.
 */
public class CacheManager {

    public static final String UUID_NODE_TYPE_CACHE_NAME = "ibmpzn.uuidNodeTypeCache";

    /** Marks a key whose value a query is computing. */
    public static final String QUERY_RUNNING = "ibmpzn.queryRunning";

    private static final Map CACHES = new HashMap();

    /** A cached value and when it expires (0 for never). */
    private static class Entry {
        Object value;
        long expires;

        Entry(Object value, int timeoutSeconds) {
            this.value = value;
            this.expires = (timeoutSeconds > 0) ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
        }
    }

    private static Map getCache(String cacheName) {
        Map cache = (Map) CACHES.get(cacheName);
        if (cache == null) {
            cache = new HashMap();
            CACHES.put(cacheName, cache);
        }
        return cache;
    }

    public static synchronized Object get(String cacheName, String key) {
        Map cache = getCache(cacheName);
        Entry entry = (Entry) cache.get(key);
        if ((entry != null) && (entry.expires > 0) && (entry.expires <= System.currentTimeMillis())) {
            cache.remove(key);
            entry = null;
        }
        return (entry == null) ? null : entry.value;
    }

    /**
     * With markRunning, a missing key is marked with QUERY_RUNNING until the caller puts its value
     * or calls notifyDone; null is returned.
     */
    public static synchronized Object get(String cacheName, String key, boolean markRunning) {
        Object value = get(cacheName, key);
        if ((value == null) && markRunning) {
            put(cacheName, key, QUERY_RUNNING);
        }
        return value;
    }

    public static synchronized void put(String cacheName, String key, Object value) {
        put(cacheName, key, value, 0, 0);
    }

    /**
     * The priority is accepted and not used; a timeout of 0 or less never expires.
     */
    public static synchronized void put(String cacheName, String key, Object value, int priority, int timeoutSeconds) {
        getCache(cacheName).put(key, new Entry(value, timeoutSeconds));
    }

    /**
     * Removes the QUERY_RUNNING mark of the key if it is still there.
     */
    public static synchronized void notifyDone(String cacheName, String key, boolean notifyAll) {
        if (QUERY_RUNNING.equals(get(cacheName, key))) {
            getCache(cacheName).remove(key);
        }
    }

    public static String getCacheName(String collectionName, short cacheType) {
        return collectionName + "." + cacheType;
    }

    public static int getCachePriority(String collectionName) {
        return Integer.parseInt(PersConfig.getString("cache." + collectionName + ".priority", "1"));
    }

    public static int getCacheTimeout(String collectionName) {
        return Integer.parseInt(PersConfig.getString("cache." + collectionName + ".timeout", "300"));
    }
}
