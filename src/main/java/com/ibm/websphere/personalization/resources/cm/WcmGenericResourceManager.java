package com.ibm.websphere.personalization.resources.cm;

import com.ibm.icm.jcr.Workspace;
import com.ibm.portal.services.project.ProjectIdentificationService;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.resources.CacheableResourceManager;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.QueryCacheKeyCallback;
import com.ibm.websphere.personalization.resources.cache.UuidNodeTypeCacheIdGenerator;
import com.ibm.websphere.personalization.rules.PznXMLActionInterpreter;
import com.ibm.websphere.personalization.rules.RuleResultSet;
import com.ibm.websphere.personalization.util.PathUtil;
import com.ibm.websphere.personalization.util.PznRequestDataManager;
import com.ibm.websphere.personalization.utils.CmUtility;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Constants;
import com.ibm.websphere.query.base.From;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.ILeftOperand;
import com.ibm.websphere.query.base.IOperator;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Table;
import com.ibm.websphere.query.base.Value;
import com.ibm.websphere.query.base.ValueList;
import com.ibm.websphere.query.callbacks.CmPredicate;
import com.ibm.websphere.query.callbacks.CmQueryCallback;
import com.ibm.workplace.wcm.pzn.resources.WcmContentHelperManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResultIterator;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Resource manager for WCM content, optionally restricted by content classification,
 * project and site area.
 */
public class WcmGenericResourceManager extends CmResourceManager {

    public static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights " 
        + "- Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corp."; 
    
    String _contentClassification;
    boolean _returnsPrototypes = true;
    
    private static final String CLASSIFICATION_ATTRIBUTE_NAME = "ibmcontentwcm:classification";
    private static final String IS_PROTOTYPE_ATTRIBUTE_NAME ="ibmcontentwcm:isPrototype";
    public static final String CMRESOURCE_WCMSITEAREA = "CmResource-WcmSiteArea";
    public static final String CMRESOURCE_WCMSITE = "CmResource-WcmSite";
    private static final String DOC_LIBRARY = "icm:documentLibrary";
    
    private static final String DEFAULT_BYPASS_LINK_CONTENT = "false";
    /**
     * Read once at class load. Any case of "true" bypasses content links; every other value keeps
     * them.
     */
    private static final boolean BYPASS_LINK_CONTENT = "true".equalsIgnoreCase(PersConfig.getString("rulesEngine.bypassWebContentLink", DEFAULT_BYPASS_LINK_CONTENT));
    
    protected String cacheName;
    protected int cachePriority;    
    protected int cacheTimeout;
    
    /**
     * Read once at class load. A non-numeric setting makes Integer.valueOf throw during class
     * initialization.
     */
    private static int PREVIEW_QUERY_LIMIT = Integer.valueOf(PersConfig.getString("rulesEngine.preview.query.limit", "500")).intValue();

    
    // Node types that make up the "content hierarchy" (site areas, folders and other structural
    // node types). Passed to getNodeByUuid() when resolving the node type of a site area.
    protected static Map contentHierarchyNodeTypes;
    
    static {
        // Shared by all instances and by the static getSiteAreaNodetype. The helper may add
        // further site area node types.
        contentHierarchyNodeTypes = new HashMap();
        contentHierarchyNodeTypes.put("icm:rootNodeType", Collections.EMPTY_SET);
        contentHierarchyNodeTypes.put("icm:contentRoot", Collections.EMPTY_SET);
        contentHierarchyNodeTypes.put("icm:documentLibrary", Collections.EMPTY_SET);
        contentHierarchyNodeTypes.put("ibmcontentwcm:webFolder", Collections.EMPTY_SET);
        contentHierarchyNodeTypes.put("ibmcontentwcm:siteArea", Collections.EMPTY_SET);
        WcmContentHelperManager.getInstance().addSiteAreaNodetypes(contentHierarchyNodeTypes);
        // Exclude these date properties from sorting.
        CmQueryCallback.addNonSortingAttribute("generalDateOne");
        CmQueryCallback.addNonSortingAttribute("generalDateTwo");
    }
    
    private static final Logger log = LogFactory.getLog(WcmGenericResourceManager.class);
    
    // Collection parameter conditions (such as the site area condition) for this resource manager.
    private Condition[] collectionParamsArray = null;

    public WcmGenericResourceManager() {
        super();
        initCache();
    }


    /**
     * Creates an instance of WcmGenericResourceManager.
     * 
     */
    public  WcmGenericResourceManager(Map properties) {
        super(properties);
        String contentClassification = (String)properties.get("pzn/contentClassification");
        // A blank or whitespace-only classification is ignored. It stays null, so no
        // classification conditions are added.
        if ((contentClassification != null) && (contentClassification.trim().length() > 0)) {
            setContentClassification(contentClassification);
            if (log.isDebugEnabled()) {
                log.debug("CmResourceManager", "set contentClassification from property map", contentClassification);
            }
        }
        initCache();
    }
    
    /**
     * This method creates an instance of a WcmGenericResourceManager with the given
     * collection parameter conditions.
     */
    public  WcmGenericResourceManager(Condition[] conditions,
                                      Map properties) {
        this(properties);
        collectionParamsArray = conditions;
        // initCache already ran in this(properties); this second call repeats the same lookups.
        initCache();
    }
    
    /**
     * Creates an instance of WcmGenericResourceManager.
     * 
     * @param resourceType
     *            the type of CMResource node returned by this resource manager
     */
    public  WcmGenericResourceManager(String resourceType) {
        super(resourceType);
        initCache();
    }

    /**
     * This constructor creates and instance of a WcmGenericResourceManager
     * that can only return resourceType nodes. The default value for returnsPrototypeNodes
     * is set to true.
     * 
     * @param resourceType
     *            the type of CMResource node returned by this resource manager
     * @param dataValidationType
     *            the type of data validation to perform while reading data
     */
    public  WcmGenericResourceManager(String resourceType,
									  String dataValidationType) {
        super(resourceType, dataValidationType);
        initCache();
    }

    /**
     * This constructor creates an instance of a WcmGenericResourceManager that
     * can only return resourceType nodes.
     * 
     * @param resourceType
     *            the type of CMResource node returned by this resource manager
     * @param dataValidationType
     *            the type of data validation to perform while reading data
     * @param returnsPrototypeNodes
     *            whether resources that are prototypes must be returned
     */
    public  WcmGenericResourceManager(String resourceType,
									  String dataValidationType,
									  boolean returnsPrototypeNodes) {
        super(resourceType, dataValidationType, returnsPrototypeNodes);
        setReturnsPrototypes(returnsPrototypeNodes);
        initCache();
    }

    /**
     * Creates an instance of WcmGenericResourceManager.
     */
    public WcmGenericResourceManager(String resourceType, 
                                	 String dataValidationType,
                                	 String contentClassification,
                                	 boolean returnsPrototypeNodes) {
        super(resourceType, dataValidationType, returnsPrototypeNodes);
        setReturnsPrototypes(returnsPrototypeNodes);
        setContentClassification(contentClassification);
        initCache();

    }
    
    /**
     * Called by every constructor. The cache name, priority and timeout come from the resource
     * collection name. It also maps the CmResource-WcmSiteArea property to the
     * ibmcontentwcm:libraryUuid column.
     */
    private void initCache() {
    	cacheName = CacheManager.getCacheName(getResourceCollectionName(), (short) 0);

    	cachePriority = CacheManager.getCachePriority(getResourceCollectionName());
        cacheTimeout = CacheManager.getCacheTimeout(getResourceCollectionName());
        getPropertyColumnMap().put(CMRESOURCE_WCMSITEAREA, "ibmcontentwcm:libraryUuid");
    }

    private void setContentClassification(String classification) {
        _contentClassification = classification;
    }
    
    protected String getContentClassification() {
        return _contentClassification;
    }

    
    private void setReturnsPrototypes(boolean returnsPrototypeNodes) {
        _returnsPrototypes = returnsPrototypeNodes;
    }
    
    protected boolean returnsPrototypeNodes() {
        return _returnsPrototypes;
    }
    
    /**
     * Finds the resources matching the query.
     */
    @Override
    public Enumeration findResourcesByQuery(Query query,
  	      								    RequestContext context) throws QueryException {
    	return findResourcesByQuery(query, context, false);
    }
    
    /**
     * Finds a list of existing resources that match the query/predicate
     * for the specified type and resource node type.
     *
     * @param query  query defining the predicate, orderBy and limit filter
     * @param  context  the current requestContext
     * @param  limitByPreview -- passed through to findResourcesByQueryString
     * @return  A list of all the resources in this resource manager that
     *          matched.
     */    
    @Override
    public Enumeration findResourcesByQuery(Query query,
                                            RequestContext context,
                                            boolean limitByPreview) 
                                     throws QueryException {
        if (log.isEntryExitEnabled()) {
            log.entering(WcmGenericResourceManager.class.getName(), "findResourcesByQuery", new Object[] {query, context });
        }
        // Unless there is an explicit call to set the template state to template=true, we should assume that the
        // request attributes indicates it is not a template (this may happen if one did a query in the middle of
        // rule resolution).
        context.setRequestAttribute(getRequestTemplateKey(),
                                    Boolean.FALSE.toString());
        // Unless there is an explicit call in handleCondition to set it back and replace it back
        // with a Boolean.FALSE, we should assume classification is part of the where clause.
        PznRequestDataManager.getLocalThreadData().put(CLASSIFICATION_KEY, Boolean.TRUE);
        // Both request flags above must be set before this call. handleCondition clears
        // CLASSIFICATION_KEY when the query names the classification attribute itself, and the
        // check further down reads the flag after this returns. The caller's query object is
        // rewritten here, before the copy below is made.
        handlePredicateBase(query.getPredicate(), query, context);
        
        if (!(query instanceof SelectQuery)) {
        	throw new IllegalArgumentException("Query must be instance of SelectQuery: "+query);
        }
        updateOrderBy((SelectQuery)query, context);
        // The from clause and any added classification, workflow and project conditions are set on
        // this copy only. The predicate and order-by changes above were already made on the
        // caller's query.
        SelectQuery qx = new SelectQuery((SelectQuery)query);
        if (getResourceNodeType() != null) {
            qx.setFrom(new From(new Table(getResourceNodeType())));
        }
        // Runs only when the query did not name the classification attribute and this manager has
        // a classification. When skipped, the workflow and project conditions below are skipped
        // too. The result is AND(original predicate, classification condition, workflow or project
        // condition).
        if ((Boolean.TRUE.equals(PznRequestDataManager.getLocalThreadData().get(CLASSIFICATION_KEY))) && (getContentClassification() != null))
        {
            List plist = new ArrayList();
            plist.add(qx.getPredicate());
            IRightOperand rhs = null;
            // When querying for the Content classification, also include Content Links unless bypassed.
            if ("Content".equals(getContentClassification()) && !BYPASS_LINK_CONTENT) {
                // For classification Content with links not bypassed, either value matches, so
                // Content Link items are returned alongside Content.
                rhs = new ValueList(new String[] {"Content", "Content Link"}, Types.VARCHAR, CLASSIFICATION_ATTRIBUTE_NAME);
            }
            else {
                rhs = new Value(getContentClassification(), Types.VARCHAR, CLASSIFICATION_ATTRIBUTE_NAME);
            }
            plist.add(new Condition(CLASSIFICATION_ATTRIBUTE, 
                                    getClassificationConditionOperator() ,
                                    rhs));
    
            // Restrict by workflow status, or by the current project when one is active
            String projectId = getCurrentProjectId();
            // getCurrentProjectId also returns null when the project service lookup fails, which
            // falls back to the workflow-only condition.
            if (projectId == null) {
                plist.add(new Condition(WORKFLOW_STATUS_ATTRIBUTE,
                                        Constants.OP_IS,
                                        ONE_VALUE));
            } else {
                // With an active project, items of that project match as well as those passing the
                // workflow status condition.
                plist.add(new Predicate(Constants.OP_OR, 
                                        new PredicateBase[] { 
                        new Condition(WORKFLOW_STATUS_ATTRIBUTE,
                                      Constants.OP_IS,
                                      ONE_VALUE),
                        new Condition(PROJECT_ID_ATTRIBUTE,
                                      Constants.OP_IS,
                                      new Value(projectId, Types.VARCHAR))
                }));
            }
            
            PredicateBase predicate = new Predicate(new Operator("AND"), plist);
            qx.setPredicate(predicate);
        }
        if (!returnsPrototypeNodes()) {
            qx.setPredicate(new Predicate(new Operator("AND"), new PredicateBase[] {
                    qx.getPredicate(), new Condition(IS_PROTOTYPE_ATTRIBUTE, Constants.OP_NEQ, TRUE_VALUE) }));
        }
        
        // -1 means no limit.
        int maxCount = (qx.getLimit() != null) ? qx.getLimit().getLimitValue() : -1;
        String queryString = getQueryString(qx, context);

        if (context.isPreviewMode()) {
            // fall back to 500 if the configured limit is negative
            if (PREVIEW_QUERY_LIMIT < 0) PREVIEW_QUERY_LIMIT = 500; 
            // In preview mode the limit is capped at one above PREVIEW_QUERY_LIMIT. With the
            // default 500, a missing limit or a limit of 800 becomes 501, while a limit of 200 is
            // kept.
            if (maxCount < 0 || maxCount > PREVIEW_QUERY_LIMIT) {
               if (log.isDebugEnabled())
                   log.debug(WcmGenericResourceManager.class.getName(), "findResourcesByQuery", "Rule Preview reset current query limit of "+maxCount+" to "+PREVIEW_QUERY_LIMIT+"(+1)");
               maxCount = PREVIEW_QUERY_LIMIT + 1;
            }
        }       
        
        if (log.isDebugEnabled()) {
            log.debug("findResourcesByQuery", "predicate=", queryString);
        } 

        Enumeration result = null;
        // If query doesn't contain an orderBy, or only refers to
        // attributes that can be order by in the database, then
        // pass it through.  Other wise, we need to do the sorting
        // ourselves.
        if (CmQueryCallback.orderBySupported(qx.getOrderBy())) {
          result = findResourcesByQueryString(queryString,
                                              context, 
                                              maxCount,
                                              limitByPreview);
        } else {
          // We want to apply this sort, so don't put a limit on the initial
          // query.
          result = findResourcesByQueryString(queryString,
                                              context,
                                              -1,
                                              limitByPreview);
          RuleResultSet results = new RuleResultSet();
          try {
              PznXMLActionInterpreter.addToResults(result, results);
          } catch (PersonalizationException e) {
              // Only the message is carried over; the PersonalizationException itself is not
              // attached.
              throw new QueryException(e.getMessage());
          }        
          PznXMLActionInterpreter.resortResults(qx.getOrderBy(), results);
          // apply the limit if one exists
          if (maxCount >= 0) {
              // The limit is applied only after resortResults, so the entries kept are the first
              // maxCount in the requested order. A maxCount of 0 returns nothing.
              results.limit(maxCount);
          }
          result = new Vector(results.values()).elements();
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(CmResourceManager.class.getName(), "findResourcesByQuery", result);
        }
        return result;
    }
    
    
    /**
     * Finds the resources of the given node type matching the query.
     */
    @Override
    public Enumeration findResourcesByTypeAndQuery(Query query,
		    									   String nodeType,
		    									   RequestContext context) throws QueryException {
    	return findResourcesByTypeAndQuery(query, nodeType, context, false);
    }


    /**
     * Finds a list of existing resources that match the query/predicate
     * for the specified type and resource node type.
     *
     * @param query  query defining the predicate, orderBy and limit filter
     * @param nodeType limit of the returned results to be of this nodeType
     * @param  context  the current requestContext     
     * @param  limitByPreview -- passed through to findResourcesByQueryString
     * @return  A list of all the resources in this resource manager that
     *          matched.
     */		                         
    @Override
    public Enumeration findResourcesByTypeAndQuery(Query query,
			                                       String nodeType,
			                                       RequestContext context,
			                                       boolean limitByPreview)
    				                        throws QueryException {
		
        if (log.isEntryExitEnabled()) {
            log.entering(WcmGenericResourceManager.class.getName(), "findResourcesByTypeAndQuery", new Object[] {query, context });
        }
         // Unless there is an explicit call to set the template state to template=true, we should assume that the
         // request attributes indicates it is not a template (this may happen if one did a query in the middle of
         // rule resolution).
         context.setRequestAttribute(getRequestTemplateKey(),
                                     Boolean.FALSE.toString());
         // Unless there is an explicit call in handleCondition to set it back and replace it back
         // with a Boolean.FALSE, we should assume classification is part of the where clause.
         PznRequestDataManager.getLocalThreadData().put(CLASSIFICATION_KEY, Boolean.TRUE);
         handlePredicateBase(query.getPredicate(), query, context);
         
         if (!(query instanceof SelectQuery)) {
         	throw new IllegalArgumentException("Query must be instance of SelectQuery: "+query);
         }
         updateOrderBy((SelectQuery)query, context);
         SelectQuery qx = new SelectQuery((SelectQuery)query);

        // This method always queries the given nodeType. Unlike findResourcesByQuery, it adds no
        // classification, workflow or project conditions, and the CLASSIFICATION_KEY flag set
        // above is not read here.
        qx.setFrom(new From(new Table(nodeType)));
        
        int maxCount = (qx.getLimit() != null) ? qx.getLimit().getLimitValue() : -1;
        // The path ends in element(*,nodeType), except when the site area condition is folded into
        // the predicate; then the resource node type is used.
        String queryString = getQueryString(qx, nodeType, context);

        if (context.isPreviewMode()) {
            // fall back to 500 if the configured limit is negative
            if (PREVIEW_QUERY_LIMIT < 0) PREVIEW_QUERY_LIMIT = 500; 
            // Same preview cap as in findResourcesByQuery.
            if (maxCount < 0 || maxCount > PREVIEW_QUERY_LIMIT) {
               if (log.isDebugEnabled())
                   log.debug(WcmGenericResourceManager.class.getName(), "findResourcesByTypeAndQuery", "Rule Preview reset current query limit of "+maxCount+" to "+PREVIEW_QUERY_LIMIT+"(+1)");
               maxCount = PREVIEW_QUERY_LIMIT + 1;
            }
        }       
        
        if (log.isDebugEnabled()) {
            log.debug("findResourcesByTypeAndQuery", "predicate=", queryString);
        } 
        
        Enumeration result = null;
        // If query doesn't contain an orderBy, or only refers to
        // attributes that can be order by in the database, then
        // pass it through.  Other wise, we need to do the sorting
        // ourselves.
        if (CmQueryCallback.orderBySupported(qx.getOrderBy())) {
          result = findResourcesByQueryString(queryString,
                                              context, 
                                              maxCount,
                                              limitByPreview);
        } else {
          // We want to apply this sort, so don't put a limit on the initial
          // query.
          result = findResourcesByQueryString(queryString,
                                              context,
                                              -1,
                                              limitByPreview);
          RuleResultSet results = new RuleResultSet();
          try {
              PznXMLActionInterpreter.addToResults(result, results);
          } catch (PersonalizationException e) {
              throw new QueryException(e.getMessage());
          }        
          PznXMLActionInterpreter.resortResults(qx.getOrderBy(), results);
          // apply the limit if one exists
          if (maxCount >= 0) {
              results.limit(maxCount);
          }
          result = new Vector(results.values()).elements();
        }
        if (log.isEntryExitEnabled()) {
            log.exiting(CmResourceManager.class.getName(), "findResourcesByTypeAndQuery", result);
        }
        return result;
    }
    
    private static final Value ONE_VALUE = new Value("1", Types.INTEGER);
    private static final Value TRUE_VALUE = new Value("true", Types.BIT, "true");
    private static final Attribute CLASSIFICATION_ATTRIBUTE = new Attribute(CLASSIFICATION_ATTRIBUTE_NAME);
    private static final Attribute IS_PROTOTYPE_ATTRIBUTE = new Attribute(IS_PROTOTYPE_ATTRIBUTE_NAME);
    private static final Attribute WORKFLOW_STATUS_ATTRIBUTE = 
        new Attribute("ibmcontentwcm:workflowStatus");
    private static final Attribute PROJECT_ID_ATTRIBUTE = 
        new Attribute("ibmcontentwcm:projectUuid");
    
    // Caution: storing this in localthreaddata requires that get() is O(1), or this may cause performance problems!
    private static final String CLASSIFICATION_KEY = WcmGenericResourceManager.class.getName()+".classification";
    
    protected Operator getClassificationConditionOperator () {
        return Constants.OP_EQ;
    }

    static ProjectIdentificationService projectService = null;
    /**
     * Returns the project uuid for the current thread, or null when the naming lookup fails.
     * Callers treat null as no active project. The service is looked up on the first call and kept
     * in a static field.
     */
    public static String getCurrentProjectId() {
        String projectId = null;
        try {
            if (projectService == null) {
                // look up the project service once and keep it for later calls
                InitialContext ic = new InitialContext();
                projectService = (ProjectIdentificationService)ic.lookup("portal:service/project/ProjectIdentificationService");
            }
            // get the project UUID for current thread
            projectId = projectService.getProjectUUID();
        } catch (NamingException e) {
            log.error(WcmGenericResourceManager.class.getName(), "getCurrentProjectId", "Error retrieving project service", e);
        }
        return projectId;

    }
    
    private static final String WCM_RESOURCE_MANAGER_PREFIX = "ibmpzn:wcmGenericResourceManager";
    
    /**
     * Appends the site area condition and the current project id, if any,
     * to the cache key.
     */
    @Override
    public String updateCacheKey(String queryString,
                                 Query query,
                                 RequestContext rc) {
        // The site area condition is appended after ":" in the key form built by
        // QueryCacheKeyCallback, so it becomes part of the cache key. Example: "q" with site area
        // S and project p gives "q:S.p".
        Condition siteAreaCondition = getSiteAreaCondition(getCollectionParamsArray());
        if (siteAreaCondition != null) {
            try {
                StringBuffer buf = new StringBuffer();
                buf.append(queryString);
                buf.append(":");
                siteAreaCondition.buildString(new QueryCacheKeyCallback(), buf);
                queryString = buf.toString();
            } catch (QueryException e) {
                if (log.isDebugEnabled()) {
                    log.debug("updateQueryKey", "error " + e.getMessage(), e);
                }
                queryString += ":" + siteAreaCondition.toString();
            }
        }
        
        
        // Include the current project id so cache entries are kept per project.
        String projectId = getCurrentProjectId();
        if (projectId != null) {
            queryString += "." + projectId;
        }
        
        return queryString;
    }

    
  
    private String getQueryString(SelectQuery query, RequestContext context) 
            throws QueryException {
        Condition siteAreaCondition = getSiteAreaCondition(getCollectionParamsArray());
    
        return buildSiteAreaQueryString(query, siteAreaCondition, "", context);
    }
    
    /**
     * Builds the query string restricted to the given node type.
     */
    private String getQueryString(SelectQuery query, String nodeType, RequestContext context) 
	        throws QueryException {
	    Condition siteAreaCondition = getSiteAreaCondition(getCollectionParamsArray());
	
	    return buildSiteAreaQueryString(query, siteAreaCondition, nodeType, context);
	}

    // build a query string for the site area portion of the query
    private String buildSiteAreaQueryString(SelectQuery query, 
                                            Condition siteAreaCondition,
                                            String nodetype,
                                            RequestContext context)
    throws QueryException {
        if (log.isEntryExitEnabled()) {
            log.entering(WcmGenericResourceManager.class.getName(), "buildSiteAreaQueryString", new Object[] { query, context });
        }
        CmQueryCallback qc = (CmQueryCallback) getCallback(context);
    
        // Determine the node type of the site area(s), as long as they are document libraries.
        String siteAreaNodetype = DOC_LIBRARY;
        // siteAreaNodetype stays icm:documentLibrary only while every value examined is a uuid whose
        // node is a document library. The loop stops at the first value that is not, and a literal
        // path value sets it to null. Node types are looked up even when the operator is isExactly.
        if (siteAreaCondition != null) {
            List list = getSiteAreaValueStringList(siteAreaCondition);
            for (int n = 0; n < list.size() && DOC_LIBRARY.equals(siteAreaNodetype); n++) {
                String valueString = (String)list.get(n);
                if (isUuidValueString(valueString)) {
                    String uuid  = getUuidFromUuidValueString(valueString);
                    siteAreaNodetype = getSiteAreaNodetype(uuid, context);
                }
                else {
                    siteAreaNodetype = null;
                }
            }
        }
        String queryString = "";
        // For document-library uuids with any operator other than isExactly, the site area
        // condition is ANDed into the predicate and the path starts at the root. Otherwise the
        // site areas become the leading path of the query.
        if ((siteAreaCondition != null) && !"isExactly".equals(siteAreaCondition.getOperator().getName())
                                        &&  DOC_LIBRARY.equals(siteAreaNodetype))
        {            
            List parts = new ArrayList();
            parts.add(query.getPredicate());
            parts.add(siteAreaCondition);
            PredicateBase predicate = new Predicate(new Operator("AND"), parts);
            // build the predicate with the site area condition included
            StringBuffer predicateString = new StringBuffer();
    
            qc.buildPredicate(new CmPredicate(predicate), predicateString);
            // A null site area and an empty node type make the path start at // and take the
            // element type from the resource node type.
            queryString = buildSiteAreaQueryStringWithPredicateString(null,
                                                                      query,
                                                                      qc,
                                                                      predicateString.toString(),
                                                                      "",
                                                                      context);
        }
        else {
            String predicateString  
                = buildPredicateString(query, qc ,context);
    
            queryString = buildSiteAreaQueryStringWithPredicateString(siteAreaCondition,
                                                                      query,
                                                                      qc,
                                                                      predicateString,
                                                                      nodetype,
                                                                      context);
        }
    
        if (log.isEntryExitEnabled()) {
            log.exiting(WcmGenericResourceManager.class.getName(), 
                        "buildSiteAreaQueryString", 
                        (queryString));
        }
    
        return queryString;
    }
    
    private String buildSiteAreaQueryStringWithPredicateString(Condition siteAreaCondition,
                                                               SelectQuery query,
                                                               CmQueryCallback qc,
                                                               String predicateString,
                                                               String nodetype,
                                                               RequestContext context)
    throws QueryException {
        if (log.isEntryExitEnabled()) {
            log.entering(WcmGenericResourceManager.class.getName(),
                         "buildSiteAreaQueryStringWithPredicateString",
                         new Object[] {query, qc, predicateString, context});
        }
        StringBuffer queryString = new StringBuffer();
        StringBuffer saQueryString = new StringBuffer();
    
        // if a site area condition was passed in, we use it to build a query path
        if (siteAreaCondition != null) {
            // Values are deduplicated first, so a non-IN condition repeating one value is
            // accepted. Two distinct values need IN.
            if (!"IN".equals(siteAreaCondition.getOperator().getName()) && 
            getSiteAreaValueStringList(siteAreaCondition).size() > 1) {
                throw new IllegalArgumentException("Site area condition cannot have more than one"
                                                   + " right hand side value unless operator is"
                                                   + " 'is included in'");
            }
            queryString.append(PathUtil.ensureTrailingSlash(getSiteAreaQueryPath(siteAreaCondition, context)));
            // For operators other than isExactly, add a separator so descendants are matched.
            if (!"isExactly".equals(siteAreaCondition.getOperator().getName())) {
                queryString.append("/");
            }
        }
        // otherwise search from the root
        else {
            // Without a site area the query starts with //, matching at any depth from the root.
            queryString.append("//");
        }
    
        if ((nodetype != null) && (nodetype.length() > 0)) {
            queryString.append("element(*,");
            queryString.append(nodetype);
            queryString.append(")");
        }
        else if (getResourceNodeType().equals("ibmcontentwcm:webContent")) {
            if (!BYPASS_LINK_CONTENT) {
                saQueryString.append(queryString);
                saQueryString.append("element(*,ibmcontentwcm:webContentLink)");
                queryString.append("element(*,ibmcontentwcm:webContent)");
            }
            else {
                queryString.append("element(*,ibmcontentwcm:webContent)");    
            }
        } else {
            queryString.append("element(*,");
            queryString.append(getResourceNodeType());
            queryString.append(")");
        }
        
        /* 
         * For a non-template request the predicate is applied directly. Otherwise the query also
         * matches links whose referenced content matches the predicate, using a union.
         */
        if (Boolean.FALSE.toString().equals(context.getRequestAttribute(getRequestTemplateKey())) ) {
            // Only the exact string "false" selects this branch. A missing attribute or any other
            // value takes the union form below.
            queryString.append("[" + predicateString + "]");            
        } 
        else {
            // Example with predicate P: path element(*,ibmcontentwcm:webContent)[(P)] | path
            // element(*,ibmcontentwcm:webContentLink)[(@ibmcontentwcm:referenceUuid=//element(*,ibmcontentwcm:webContent)[P]/@jcr:uuid)].
            saQueryString.append("[(@ibmcontentwcm:referenceUuid=//element(*,ibmcontentwcm:webContent)[" + predicateString + "]/@jcr:uuid)]");
            queryString.append("[(" + predicateString + ")] | ");
            queryString.append(saQueryString);
        }
    
        if (log.isDebugEnabled()) {
            log.debug(WcmGenericResourceManager.class.getName(), "about to buildOrderBy", queryString);
        }
    
        // The order-by clause is added only when the repository can sort on it. Otherwise the
        // caller sorts in memory and this string carries no order-by.
        if (CmQueryCallback.orderBySupported(query.getOrderBy())) {
            queryString.append(" ");
            qc.buildOrderBy(query, queryString);
            queryString.append(" ");
        }
    
        if (log.isEntryExitEnabled()) {
            log.exiting(WcmGenericResourceManager.class.getName(),
                        "buildSiteAreaQueryStringWithPredicateString",
                        queryString);
        }
        return queryString.toString();
    }

    /**
     * The key includes this instance's hash code and the current thread name, so the template flag
     * is kept apart for different managers and differently named threads sharing one request
     * context.
     */
    protected String getRequestTemplateKey() {
        return  WCM_RESOURCE_MANAGER_PREFIX+".template."+this.hashCode()
            +"."+Thread.currentThread().getName();
    }

    private String getSiteAreaQueryPath(Condition siteAreaCondition, RequestContext context) {
        // One distinct value gives its path prefix alone; several are joined as a union, e.g. "(A
        // | B)". getSiteAreaValueStringList throws on zero operands, so an empty list does not
        // reach the check below.
        List siteAreaValueStringList = getSiteAreaValueStringList(siteAreaCondition);
    
        if (siteAreaValueStringList.size() <= 0) {
            throw new IllegalStateException("siteAreaValueStringList cannot have size of 0");
        }
        else if (siteAreaValueStringList.size() == 1) {
            return getSiteAreaPathPrefix((String) siteAreaValueStringList.get(0), context);
        }
    
        StringBuffer sb = new StringBuffer();
    
        sb.append("(");
        for (Iterator it = siteAreaValueStringList.iterator(); it.hasNext();) {
            sb.append(getSiteAreaPathPrefix((String) it.next(), context));
    
            if (it.hasNext()) {
                sb.append(" | ");
            }
        }
        sb.append(")");
    
        return sb.toString();
    }
    
    /**
     * Builds a query path to a specific site area. Looks up the site area by uuid (if the value
     * starts with uuid:) or by its literal path otherwise.
     * @param valueString -- string from condition
     * @param context -- RequestContext
     * @return -- string from condition converted into xpath path.
     */
    private String getSiteAreaPathPrefix(String valueString, RequestContext context) {
        if (log.isDebugEnabled()) {
            log.debug("getSiteAreaPathPrefix", "building site area " + valueString);
        }
        if (isUuidValueString(valueString)) {
            return getSiteAreaUuidPathPrefix(valueString, context);
        }
        
        return getSiteAreaLiteralPathPrefix(valueString, context);
    }
    
    public String getContentLocation() {
        return "/Content";
    }
    
    /**
     * 
     * @param valueString -- non-uuid site area value
     * @param context -- current request context
     * @return a query string that resolves site area to a query of jcr:uuid, suitable for passing into another query.
     */
    String getSiteAreaLiteralPathPrefix(String valueString, 
                                        RequestContext context) {
        if (valueString == null) {
            throw new IllegalArgumentException("valueString cannot be null");
        }
        
        Workspace workspace = CmUtility.getInstance().getWorkspace(CmUtility.getInstance().getDefaultWorkspaceName(), context);
    
        String cacheName = CacheManager.UUID_NODE_TYPE_CACHE_NAME;
        // The cache id includes the workspace name, so the same path in different workspaces is
        // resolved and cached separately. Only resolved uuid paths are cached.
        String cacheId = UuidNodeTypeCacheIdGenerator.getId(valueString+"."+workspace.getName());
    
        String queryPath = (String) CacheManager.get(cacheName, cacheId);
    
        if (queryPath != null) {
            return queryPath;
        }
    
        // Example: "Lib/News/Sports" gives
        // //element(*,icm:documentLibrary)[@icm:title='Lib']/Content/news/sports. A library name
        // of "*" drops the title filter. A path with only the library name gets no /Content step.
        String path = PathUtil.trimSlashes(valueString);
    
        StringBuffer sb = new StringBuffer();
    
        StringTokenizer st = new StringTokenizer(path, "/");
    
        if (st.hasMoreTokens()) {
            sb.append("//element(*,icm:documentLibrary)");
            
            String doclibName = st.nextToken();
            if (!"*".equals(doclibName)) {
                sb.append("[@icm:title='").append(doclibName).append("']");
            }
            
            if (st.hasMoreTokens()) {
                sb.append(getContentLocation());
            }
        }
    
    
        for (; st.hasMoreTokens();) {
            // we assume slugs, not titles
            sb.append("/").append(PathUtil.xmlEncodePath(st.nextToken().toLowerCase()));
        }
    
        if (log.isDebugEnabled()) {
            log.debug("getSiteAreaLiteralPathPrefix", "site area query path " + sb);
        }
    
        javax.jcr.query.Query q;
        QueryManager qm;
        try {
            qm = workspace.getQueryManager();
            if (log.isDebugEnabled())
                log.debug("getSiteAreaLiteralPathPrefix", "about to create query type " + getResourceNodeType());
            q = qm.createQuery(sb.toString(), 1);
            
            if (log.isDebugEnabled())
                log.debug("getSiteAreaLiteralPathPrefix", "about to execute query");
 
            QueryResultIterator result = q.execute();
            if (log.isDebugEnabled())
                log.debug("getSiteAreaLiteralPathPrefix", "query results", Long.toString(result.getSize()));
            // only a unique match is resolved to a uuid path
            if (result.getSize()==1) {
                Node queryResultNode=result.nextQueryResult().getNode();
                String uuid=queryResultNode.getUUID();
                queryPath= "//* [ @jcr:uuid='" + uuid + "' ]";
                
                // A matched document library gets /Content appended, as in
                // getSiteAreaUuidPathPrefix.
                if (queryResultNode.getNodeType().getName().equals(DOC_LIBRARY)) {
                    queryPath += getContentLocation();
                }
                CacheManager.put(cacheName, cacheId, queryPath);
                return queryPath;
            }
        } catch (RepositoryException e) {
            if (log.isDebugEnabled())
                log.error(WcmGenericResourceManager.class.getName(), "getSiteAreaLiteralPathPrefix", "Error getting site area uuid", e);
        }
                    
        // With zero or several matches, or a repository error, the unresolved path expression is
        // returned and nothing is cached, so the next call queries again.
        return sb.toString();        
    }
    
    /**
     * 
     * @param valueString -- uuid site area value
     * @param context -- current request context
     * @return a query string that resolves site area to a query of jcr:uuid, suitable for passing into another query.
     */
    String getSiteAreaUuidPathPrefix(String valueString, RequestContext context) {
        if (valueString == null) {
            throw new IllegalArgumentException("valueString cannot be null");
        }
        
        String uuid  = getUuidFromUuidValueString(valueString);
        String queryString = "//* [@jcr:uuid=\'" + uuid + "\']/";
        String nodetype = null;
        
        String cacheName = CacheManager.UUID_NODE_TYPE_CACHE_NAME;
        String cacheId = UuidNodeTypeCacheIdGenerator.getId(valueString);
    
        nodetype = (String) CacheManager.get(cacheName, cacheId);
    
        if (nodetype == null) {
            Workspace workspace = CmUtility.getInstance().getWorkspace(CmUtility.getInstance().getDefaultWorkspaceName(), context);
            try
            {
                nodetype = workspace.getNodeByUuid(uuid, false, contentHierarchyNodeTypes).getNodeType().getName();
                CacheManager.put(cacheName, cacheId, nodetype);
            }
            catch (RepositoryException e)
            {
                // A failed lookup is treated as a site area, so no /Content step is added.
                if (log.isDebugEnabled())
                    log.error(WcmGenericResourceManager.class.getName(), "getSiteAreaUuidPathPrefix", "can't find object", e);
                // Don't put a reference for this one in the cache, as this could be a fluke.
                nodetype = "ibmcontentwcm:siteArea";
            }
        }
        if (nodetype.equals(DOC_LIBRARY)) {
            queryString += getContentLocation();
        }
        
        return queryString;
    }

    /**
     * Returns the node type for a site area uuid, cached by uuid. A failed lookup returns
     * ibmcontentwcm:siteArea and is not cached. buildSiteAreaQueryString then keeps the site areas
     * in the query path instead of the predicate.
     */
    public static String getSiteAreaNodetype(String uuid, RequestContext context)
    {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        String nodetype = null;
        
        String cacheName = CacheManager.UUID_NODE_TYPE_CACHE_NAME;
        String cacheId = UuidNodeTypeCacheIdGenerator.getId(uuid);
    
        nodetype = (String) CacheManager.get(cacheName, cacheId);
    
        if (nodetype == null) {
            Workspace workspace = CmUtility.getInstance().getWorkspace(CmUtility.getInstance().getDefaultWorkspaceName(), context);
            try
            {
                nodetype = workspace.getNodeByUuid(uuid, false, contentHierarchyNodeTypes).getNodeType().getName();
                CacheManager.put(cacheName, cacheId, nodetype);
            }
            catch (RepositoryException e)
            {
                if (log.isDebugEnabled())
                    log.error(WcmGenericResourceManager.class.getName(), "getSiteAreaNodetype", "can't find object", e);
                // Don't put a reference for this one in the cache, as this could be a fluke.
                nodetype = "ibmcontentwcm:siteArea";
            }
        }
        return nodetype;
    }

    
    /**
     * Returns distinct value strings in first-seen order; e.g. operands A, B, A give [A, B].
     * Throws when there are no operands or any operand is not a Value.
     */
    private List getSiteAreaValueStringList(Condition siteAreaCondition) {
        // Collects the distinct value strings of the site area condition.
        IRightOperand[] rightOperands = siteAreaCondition.getRightOperands();
        if (rightOperands.length <= 0) {
            throw new IllegalStateException("invalid value for site area condition, siteAreaCondition: " 
                                            + siteAreaCondition 
                                            + " cannot contain zero values");
        }
    
        List valueStringList = new ArrayList();
    
        IRightOperand rightOperand;
        Value value;
    
        for (int ii = 0; ii < rightOperands.length; ii++) {
            rightOperand = rightOperands[ii];
            if (!(rightOperand instanceof Value)) {
                throw new IllegalStateException("site area operands must all be instances of Value");
            }
            value = (Value) rightOperands[ii];
    
            if (!valueStringList.contains(value.getValueString())) {
                valueStringList.add(value.getValueString());
            }
        }
    
        return valueStringList;
    }
    
    
    
    private boolean isUuidValueString(String valueString) {
        if (valueString == null) {
            throw new IllegalArgumentException("valueString cannot be null");
        }
    
        // The prefix test is case-sensitive: "UUID:abc" is treated as a literal path.
        return valueString.startsWith("uuid:");
    }

    private String getUuidFromUuidValueString(String valueString) {
        if (!isUuidValueString(valueString)) {
            throw new IllegalArgumentException("argument is not a uuidValueString: "+valueString);
        }
    
        // Example: "uuid:abc" gives "abc".
        return valueString.substring("uuid:".length());
    }

    
    private String buildPredicateString(SelectQuery query,
                                        CmQueryCallback qc,
                                        RequestContext context)
    throws QueryException {
        // Now build the back end query using the query callback weve
        // been provided:
        StringBuffer sb = new StringBuffer();

        qc.buildPredicate(new CmPredicate(query.getPredicate()), sb);

        return sb.toString();
   }

    /**
     * Returns the first condition whose left attribute is named CmResource-WcmSiteArea, or null
     * when there are no collection parameters. A condition with a non-Attribute left operand
     * throws before later conditions are checked.
     */
    private Condition getSiteAreaCondition(Condition[] actionConditionArray) {
        if (actionConditionArray == null) {
            return null;
        }
    
        Condition actionCondition;
    
        for (int ii = 0; ii < actionConditionArray.length; ii++) {
            actionCondition = actionConditionArray[ii];

            if (CMRESOURCE_WCMSITEAREA.equals(getLeftCollectionParamsAttribute(actionCondition)
                                                        .getName())) {
                return actionCondition;
            }
        }
    
        return null;
    }

    private Attribute getLeftCollectionParamsAttribute(Condition actionCondition) {
        if (!(actionCondition.getLeftOperand() instanceof Attribute)) {
            throw new IllegalArgumentException("condition is not a valid collectionParams actionCondition");
        }
        return (Attribute) actionCondition.getLeftOperand();
    }

    private Condition[] getCollectionParamsArray() {
        return collectionParamsArray;
    }
    
    // remap any attributes that are not valid for the CQI
    protected PredicateBase handleCondition(Condition cond, RequestContext context) {
        ILeftOperand lhs = cond.getLeftOperand();
        IOperator op = cond.getOperator();
        IRightOperand[] rhs = cond.getRightOperands();
        // For text search conditions with a single site area, the subtree uuid of the site area
        // is appended to the search value.
        if (lhs instanceof IAttribute) {
            String attName = ((IAttribute) lhs).getName();
            // Blank values are skipped. When several distinct site area values are configured, the
            // value is left untagged. Example with one site area: "news" becomes "news
            // [SUBTREE_UUID]:[abc]".
            if ("icm:textSearch".equals(attName)) {

                IRightOperand[] rightOperands = cond.getRightOperands();
                for (int i = 0; i < rightOperands.length; i++) {
                    if (rightOperands[i] instanceof Value) {
                        String value = ((Value)rightOperands[i]).getValueString();
                        Condition siteAreaCondition = getSiteAreaCondition(getCollectionParamsArray());
                    if ((value != null) 
                         && !value.trim().isEmpty() 
                         && (siteAreaCondition != null)) {
                        List list = getSiteAreaValueStringList(siteAreaCondition);
                        String siteAreaValue, siteAreaString;
                        if (list.size() == 1) {
                            siteAreaValue = (String)list.get(0);
                            siteAreaString = siteAreaValue;
                            
                            if (log.isDebugEnabled())
                                log.debug("handleCondition", "building site area " + siteAreaString);
                            
                                String uuid = null;
                                if (!isUuidValueString(siteAreaString)) {
                                    // Resolve the literal site area path and take the uuid of the first
                                    // matching resource; the results are cached per site area value.
                                    Enumeration results = null;
                                    try {
                                        String query = getSiteAreaLiteralPathPrefix(siteAreaString, context);
                                        // If no uuid is found below, uuid keeps this query path
                                        // expression, and that is what gets tagged.
                                        uuid = query;
                                        Object result = CacheManager.get(cacheName, siteAreaValue, true);
                                        CacheableResourceManager.ResultSet resultSet;
                                        // A missing entry and QUERY_RUNNING both lead to running
                                        // the query here. The result is stored under the site area
                                        // value in this manager's cache, and notifyDone is called
                                        // for that key.
                                        if (result == null || result.equals(CacheManager.QUERY_RUNNING)) {
                                            results = findResourcesByQueryString(query, context);
                                        
                                            resultSet = new CmResultSet(results, query, 100);
                                            CacheManager.put(cacheName, siteAreaValue,  resultSet, cachePriority, cacheTimeout);
                                            CacheManager.notifyDone(cacheName, siteAreaValue,true);
                                            
                                        }
                                        else {
                                            resultSet = (CacheableResourceManager.ResultSet)CacheManager.get(cacheName, siteAreaValue,true);
                                            
                                        }
                                        // The cached result set is filtered for the current
                                        // request before use.
                                        results=resultSet.filter(context);
                                    } catch (QueryException e) {
                                        log.error(WcmGenericResourceManager.class.getName(), "handleCondition", "Error resolving subtree uuid", e);
                                    }
                                    if (results != null && results.hasMoreElements()) {
                                        uuid = ((CmResource)results.nextElement()).getUuid();
                                    }
                                }
                                else {
                                    uuid = getUuidFromUuidValueString(siteAreaString);
                                }
                                // tag the search value with the subtree uuid
                                value = value + " [SUBTREE_UUID]:[" + uuid + "]";
                                // The operand array is updated in place and set back on the
                                // condition.
                                rightOperands[i] = new Value(value);
                                cond.setRightOperands(rightOperands);
                            }
                        }
                    
                    }
                    
                }
            }
            
            // Map nodeName to the WCM name attribute
            if ("nodeName".equals(attName)) {
                cond.setLeftOperand(new Attribute("ibmcontentwcm:name"));
            }

            // Map categories to the multivalued categories uuid attribute
            else if ("icm:categories".equals(attName)) {
                cond.setLeftOperand(new Attribute("ibmcontentwcm:categoriesUuids"));                
            }
            
            // The query sets its own classification, so the default classification condition is not added
            else if (CLASSIFICATION_ATTRIBUTE_NAME.equals(attName)) {
                // This also suppresses the workflow and project conditions, which
                // findResourcesByQuery adds only together with classification.
                PznRequestDataManager.getLocalThreadData().put(CLASSIFICATION_KEY, Boolean.FALSE);
            }
            
            // if we have any empty right operands for obvious (EQ, IS, LIKE or NEQ, ISNOT, NOT_LIKE) behaviors,
            // set to null
            if (CmQueryCallback.isRightOperandsEmpty(rhs)) {
                // lhs is the attribute captured at the top, before any rename above, so its data
                // type is what is tested. Only the two data types tested here are rewritten. Empty
                // operands under an equality-like operator become = null; under a negated one they
                // become != null. Other operators are left unchanged.
                if ((((IAttribute)lhs).getDataType() == Types.CHAR)
                       || ((IAttribute)lhs).getDataType() == Types.VARCHAR) {
                    if (op.equals(Constants.OP_IS)
                         || op.equals(Constants.OP_EQ)
                         || op.equals(Constants.OP_LIKE)
                         || op.equals(Constants.OP_IN)) {
                       cond.setOperator(Constants.OP_EQ);
                       cond.setRightOperands(new IRightOperand[] {Constants.VALUE_NULL});
                    }                
                    else if (op.equals(Constants.OP_ISNOT)
                            || op.equals(Constants.OP_NEQ)
                            || op.equals(Constants.OP_NOT_LIKE)) {
                        cond.setOperator(Constants.OP_NEQ);
                        cond.setRightOperands(new IRightOperand[] {Constants.VALUE_NULL});                        
                    }
                }             
            }        
        }
        return cond;
    }
    
    
    
    // process the predicate, conditions and nested predicates
    protected PredicateBase handlePredicateBase(PredicateBase pb, Query query, RequestContext context) {

        // Rewrites the predicate tree in place and returns the same object. Inside an OR, "="
        // conditions on jcr:uuid or icm:categories are merged into one condition per attribute and
        // operator, holding all their right operands. Every other condition goes through
        // handleCondition where it stood. A Condition passed in directly, not wrapped in a
        // Predicate, is returned unchanged and never reaches handleCondition.
        if (pb instanceof Predicate) {
            PredicateBase[] bases = ((Predicate)pb).getPredicateBases();
            List newBases = new ArrayList(bases.length);
            Map combinedConditions = new HashMap();
            
            for (int i = 0; i < bases.length; i++) {
                if (bases[i] instanceof Condition) {
                    // Combining keys on the attribute name before handleCondition renames it. So
                    // icm:categories is matched here and only becomes
                    // ibmcontentwcm:categoriesUuids afterwards.
                    if (isValidToCombineCondition((Predicate)pb, (Condition)bases[i])) {
                        Condition combinedCondition = (Condition)bases[i];
                        String conditionKey = getConditionKey((Condition)bases[i]);
                        if (combinedConditions.containsKey(conditionKey)) {
                            // The first condition seen for a key is kept and receives the operands
                            // of later ones, so that condition object from the caller's query is
                            // itself modified.
                            combinedCondition = (Condition)combinedConditions.get(conditionKey);
                            combineConditions((Condition)bases[i], combinedCondition);
                        }
                        
                        // For a key already present this puts back the same object. Only the first
                        // occurrence of a key adds an entry.
                        combinedConditions.put(conditionKey, combinedCondition);
                    }
                    else {
                        newBases.add(handleCondition((Condition)bases[i], context));
                    }
                }
                else if (bases[i] instanceof Predicate) {
                    newBases.add(handlePredicateBase(bases[i], query, context));
                }
                else if (log.isDebugEnabled()) {
                    log.debug("handlePredicateBase", "predicate base is not a condition or predicate");
                }
            }
            // now add combine conditions back to the new predicate bases
            for (Iterator it = combinedConditions.values().iterator(); it.hasNext(); ) {
                Condition condition = (Condition)it.next();
                // handle the combine condition
                newBases.add(handleCondition(condition, context));
            }
            
            ((Predicate)pb).setPredicateBases(newBases);
        }
        return pb;
    }
    
    private static final String PRED_CONDITION_OR = "OR";
    private static HashSet OPERATORS_TO_COMBINE = new HashSet();
    private static HashSet OPERANDS_TO_COMBINE = new HashSet();

    static {
        OPERATORS_TO_COMBINE.add("=");
        
        OPERANDS_TO_COMBINE.add("jcr:uuid");
        OPERANDS_TO_COMBINE.add("icm:categories");
    }
    
    
    /**
     * Only conditions directly inside an OR predicate, with the "=" operator and an Attribute
     * named jcr:uuid or icm:categories, qualify for merging.
     */
    private boolean isValidToCombineCondition(Predicate pred, Condition cond) {
        boolean isValid = false;
        
        if (pred != null) {
            IOperator predOperator = pred.getOperator();
            if (predOperator != null && predOperator.getName().equals(PRED_CONDITION_OR)) {
                IOperator condOperator = cond.getOperator();
                
                if (condOperator != null && OPERATORS_TO_COMBINE.contains(condOperator.getName())) {
                    ILeftOperand lhs = cond.getLeftOperand();
                    if (lhs instanceof Attribute) {
                        isValid = OPERANDS_TO_COMBINE.contains(((Attribute)lhs).getName());
                    }
                }
            }
        }
        
        return isValid;
    }
    
    /**
     * The key is the attribute name followed by the operator name, e.g. "jcr:uuid=". A
     * non-Attribute left operand gives an empty key, but such conditions never pass
     * isValidToCombineCondition.
     */
    private String getConditionKey(Condition cond) {
        StringBuffer sb = new StringBuffer();
        ILeftOperand lhs = cond.getLeftOperand();
        
        if (lhs != null && lhs instanceof Attribute) {
            sb.append(((Attribute)lhs).getName());
            sb.append(cond.getOperator().getName());
        }
        
        return sb.toString();
    }
    
    /**
     * Appends every right operand of fromCond to toCond. fromCond is left as is and does not
     * appear in the rebuilt predicate.
     */
    private void combineConditions(Condition fromCond, Condition toCond) {
        IRightOperand[] rhs = fromCond.getRightOperands();
        
        for (int i = 0; i < rhs.length; i++) {
            toCond.addRightOperand(rhs[i]);
        }
    }
}
