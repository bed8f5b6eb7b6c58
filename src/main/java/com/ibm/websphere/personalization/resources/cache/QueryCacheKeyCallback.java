package com.ibm.websphere.personalization.resources.cache;

import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.IQueryCallback;

/**
 * Writes a condition for a cache key, as "name op v1,v2".
 */
public class QueryCacheKeyCallback implements IQueryCallback {

    public void buildCondition(Condition condition, StringBuffer sb) {
        sb.append(condition.toString());
    }
}
