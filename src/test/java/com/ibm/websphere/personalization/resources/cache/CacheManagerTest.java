/*
 * Checks through CacheManager's static calls that timed entries expire while zero-lifetime ones
 * stay, and that notifyDone clears a running mark.
 */
package com.ibm.websphere.personalization.resources.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The expiry and the running mark that cached site area lookups rest on.
 */
public class CacheManagerTest {

    @Test
    public void entriesExpireAndRunningMarksAreCleared() throws Exception {
        // A last argument of 1 lets the entry lapse within the 1.1-second sleep, while 0 keeps the
        // one below.
        CacheManager.put("test", "short", "value", 1, 1);
        CacheManager.put("test", "forever", "value", 1, 0);
        Thread.sleep(1100);
        assertNull(CacheManager.get("test", "short"));
        assertEquals("value", CacheManager.get("test", "forever"));

        // A get with true returns null but leaves QUERY_RUNNING behind for other callers until
        // notifyDone removes it.
        assertNull(CacheManager.get("test", "running", true));
        assertEquals(CacheManager.QUERY_RUNNING, CacheManager.get("test", "running"));
        CacheManager.notifyDone("test", "running", true);
        assertNull(CacheManager.get("test", "running"));
    }
}
