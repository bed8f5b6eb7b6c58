package com.ibm.websphere.personalization.resources.cm;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.CacheableResourceManager;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A query result kept so that it can be read again: up to max resources.
 */
public class CmResultSet implements CacheableResourceManager.ResultSet {

    private Vector resources = new Vector();

    public CmResultSet(Enumeration results, String query, int max) {
        while (results.hasMoreElements() && (resources.size() < max)) {
            resources.add(results.nextElement());
        }
    }

    public Enumeration filter(RequestContext context) {
        return resources.elements();
    }
}
