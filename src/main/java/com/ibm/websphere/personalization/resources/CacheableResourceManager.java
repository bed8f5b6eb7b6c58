package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.query.base.Query;

import java.util.Enumeration;

/**
 * A resource manager whose query results may be cached.
 */
public interface CacheableResourceManager {

    /**
     * Returns the cache key of a query, with whatever else its results depend on.
     */
    String updateCacheKey(String queryString, Query query, RequestContext context);

    /**
     * A cached query result.
     */
    interface ResultSet {

        /**
         * The resources of this result that the request may see.
         */
        Enumeration filter(RequestContext context);
    }
}
