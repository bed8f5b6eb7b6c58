/*
 * Holds the repository node type and collection name that a content resource manager works with,
 * and a map from query attribute names to repository property names. It runs a query statement
 * against CmUtility's default workspace and turns each result node into a CmResource. Subclasses
 * supply the find-by-query methods, and the cache key is the statement text alone.
 */
package com.ibm.websphere.personalization.resources.cm;

import com.ibm.icm.jcr.Workspace;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.CacheableResourceManager;
import com.ibm.websphere.personalization.utils.CmUtility;
import com.ibm.websphere.query.base.IQueryCallback;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.callbacks.CmQueryCallback;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jcr.RepositoryException;
import javax.jcr.query.QueryResultIterator;

/**
 * Base of the resource managers that find content items in the content repository.
 */
public abstract class CmResourceManager implements CacheableResourceManager {

    private static final String DEFAULT_RESOURCE_NODE_TYPE = "ibmcontentwcm:webContent";

    /**
     * Stays ibmcontentwcm:webContent unless a constructor gets a non-null resource type.
     */
    private String resourceNodeType = DEFAULT_RESOURCE_NODE_TYPE;
    private String resourceCollectionName;
    /**
     * Returned by reference from getPropertyColumnMap, so entries put through the getter are what
     * updateOrderBy and getCallback see.
     */
    private Map propertyColumnMap = new HashMap();

    public CmResourceManager() {
    }

    /**
     * Reads the keys pzn/resourceType and pzn/resourceCollectionName.
     */
    public CmResourceManager(Map properties) {
        // A missing pzn/resourceType key gives null, which keeps the default node type.
        this((String) properties.get("pzn/resourceType"));
        resourceCollectionName = (String) properties.get("pzn/resourceCollectionName");
    }

    public CmResourceManager(String resourceType) {
        if (resourceType != null) {
            resourceNodeType = resourceType;
        }
    }

    /**
     * This constructor and the next keep only the resource type; dataValidationType and
     * returnsPrototypeNodes are not stored.
     */
    public CmResourceManager(String resourceType, String dataValidationType) {
        this(resourceType);
    }

    public CmResourceManager(String resourceType, String dataValidationType, boolean returnsPrototypeNodes) {
        this(resourceType, dataValidationType);
    }

    public String getResourceNodeType() {
        return resourceNodeType;
    }

    public String getResourceCollectionName() {
        // Without a pzn/resourceCollectionName the node type is returned instead, for example
        // ibmcontentwcm:webContent.
        return (resourceCollectionName != null) ? resourceCollectionName : resourceNodeType;
    }

    /**
     * Maps query attribute names to repository property names.
     */
    public Map getPropertyColumnMap() {
        return propertyColumnMap;
    }

    public IQueryCallback getCallback(RequestContext context) {
        return new CmQueryCallback(getPropertyColumnMap());
    }

    /**
     * Maps the order-by attribute names through the property column map, in place.
     */
    protected void updateOrderBy(SelectQuery query, RequestContext context) {
        OrderBy orderBy = query.getOrderBy();
        if (orderBy == null) {
            return;
        }
        // This is the array held inside OrderBy, so names are replaced in the query itself and in
        // any SelectQuery copied from it. With the map {title: ibmcontentwcm:title}, [title, date]
        // becomes [ibmcontentwcm:title, date]; names not in the map are left as they are.
        String[] names = orderBy.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            if (propertyColumnMap.containsKey(names[i])) {
                names[i] = (String) propertyColumnMap.get(names[i]);
            }
        }
    }

    public Enumeration findResourcesByQueryString(String queryString, RequestContext context) throws QueryException {
        // A maxCount of -1 reads every result.
        return findResourcesByQueryString(queryString, context, -1, false);
    }

    /**
     * Runs the statement in the default workspace and returns its items as CmResources, in result
     * order, at most maxCount of them where maxCount is 0 or more. limitByPreview is not used.
     */
    public Enumeration findResourcesByQueryString(String queryString,
                                                  RequestContext context,
                                                  int maxCount,
                                                  boolean limitByPreview) throws QueryException {
        CmUtility cmUtility = CmUtility.getInstance();
        // The default workspace is the first one added to CmUtility, so one must have been added
        // before any query runs.
        Workspace workspace = cmUtility.getWorkspace(cmUtility.getDefaultWorkspaceName(), context);
        Vector resources = new Vector();
        try {
            QueryResultIterator result = workspace.getQueryManager().createQuery(queryString, 1).execute();
            // A negative maxCount means no bound, and 0 returns an empty enumeration without
            // reading a node. The results are all read here, so the returned enumeration is a
            // snapshot.
            while (result.hasNext() && ((maxCount < 0) || (resources.size() < maxCount))) {
                resources.add(new CmResource(result.nextQueryResult().getNode()));
            }
        } catch (RepositoryException e) {
            // Only the message of the RepositoryException is carried into the QueryException.
            throw new QueryException(e.getMessage());
        }
        return resources.elements();
    }

    public abstract Enumeration findResourcesByQuery(Query query, RequestContext context) throws QueryException;

    public abstract Enumeration findResourcesByQuery(Query query, RequestContext context, boolean limitByPreview) throws QueryException;

    public abstract Enumeration findResourcesByTypeAndQuery(Query query, String nodeType, RequestContext context) throws QueryException;

    public abstract Enumeration findResourcesByTypeAndQuery(Query query, String nodeType, RequestContext context, boolean limitByPreview) throws QueryException;

    public String updateCacheKey(String queryString, Query query, RequestContext context) {
        // The key is the statement text alone, so requests with the same statement share a cache
        // entry whatever their context.
        return queryString;
    }
}
