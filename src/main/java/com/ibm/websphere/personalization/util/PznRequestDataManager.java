package com.ibm.websphere.personalization.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Data kept for the request that the current thread serves.
 */
public class PznRequestDataManager {

    private static final ThreadLocal DATA = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    public static Map getLocalThreadData() {
        return (Map) DATA.get();
    }
}
