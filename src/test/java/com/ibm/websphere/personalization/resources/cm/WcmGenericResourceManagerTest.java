/*
 * Runs WcmGenericResourceManager queries against a repository loaded once from /content.xml and
 * checks the uuids found. setUpRepository runs first: it registers a workspace named test with
 * CmUtility and points the JNDI initial context factory at the stub project service. Helpers build
 * SelectQuery objects whose predicate is one Predicate over the given conditions. They also build
 * managers restricted by classification or by one site-area condition. Tests compare sets where
 * order is free and lists where it matters. Tests share static state: CacheManager entries, the
 * thread's project uuid and WcmGenericResourceManager.projectService, which one test sets to null.
 */
package com.ibm.websphere.personalization.resources.cm;

import static com.ibm.websphere.query.base.Constants.OP_EQ;
import static com.ibm.websphere.query.base.Constants.OP_IN;
import static com.ibm.websphere.query.base.Constants.OP_OR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.icm.jcr.Workspace;
import com.ibm.portal.services.project.ProjectIdentificationService;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.resources.cache.UuidNodeTypeCacheIdGenerator;
import com.ibm.websphere.personalization.utils.CmUtility;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Constants;
import com.ibm.websphere.query.base.IOperator;
import com.ibm.websphere.query.base.Limit;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WcmGenericResourceManager queries, run as the rules engine runs them, on
 * src/test/resources/content.xml.
 */
public class WcmGenericResourceManagerTest {

    private static final String WEB_CONTENT = "ibmcontentwcm:webContent";
    private static final String TEXT_SEARCH = "icm:textSearch";
    /**
     * Built with false; ordersAndLimits builds one with true to reach the preview query limit.
     */
    private static final RequestContext CONTEXT = new RequestContext(false);

    @BeforeClass
    public static void setUpRepository() throws Exception {
        // Read from the classpath root, so content.xml must sit in src/test/resources. The name
        // test matches the .test suffix of the cache id checked in restrictsToSiteAreas.
        CmUtility.getInstance().addWorkspace(new Workspace("test", WcmGenericResourceManagerTest.class.getResourceAsStream("/content.xml")));
        // Makes each new InitialContext resolve the stub's project service;
        // noProjectWhenTheLookupFails clears this and then sets it back.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ProjectIdentificationService.ContextFactory.class.getName());
    }

    /**
     * Holds a single value; inSiteArea adds further values to the same condition.
     */
    private static Condition condition(String attribute, IOperator operator, String value) {
        return new Condition(new Attribute(attribute), operator, new Value(value));
    }

    /**
     * and() with no bases is the plain query that most tests use as their baseline.
     */
    private static SelectQuery query(IOperator operator, PredicateBase... bases) {
        SelectQuery query = new SelectQuery();
        query.setPredicate(new Predicate(operator, bases));
        return query;
    }

    private static SelectQuery and(PredicateBase... bases) {
        return query(new Operator("AND"), bases);
    }

    /**
     * The classification goes in as the pzn/contentClassification property. A blank " "
     * classification widens the results, as queryRules shows.
     */
    private static WcmGenericResourceManager classified(String classification) {
        Map properties = new HashMap();
        properties.put("pzn/contentClassification", classification);
        return new WcmGenericResourceManager(properties);
    }

    /**
     * One site-area condition carries every value as a right operand, with classification Content.
     * values must hold at least one entry, since values[0] is read.
     */
    private static WcmGenericResourceManager inSiteArea(IOperator operator, String... values) {
        Condition siteArea = condition(WcmGenericResourceManager.CMRESOURCE_WCMSITEAREA, operator, values[0]);
        for (int i = 1; i < values.length; i++) {
            siteArea.addRightOperand(new Value(values[i]));
        }
        Map properties = new HashMap();
        properties.put("pzn/contentClassification", "Content");
        return new WcmGenericResourceManager(new Condition[] {siteArea}, properties);
    }

    /**
     * Drains the enumeration in its own order, keeping only the uuids; each element must be a
     * CmResource.
     */
    private static List uuids(Enumeration resources) {
        List uuids = new ArrayList();
        while (resources.hasMoreElements()) {
            uuids.add(((CmResource) resources.nextElement()).getUuid());
        }
        return uuids;
    }

    /**
     * Set form, for tests where the result order does not matter.
     */
    private static Set found(WcmGenericResourceManager manager, Query query) throws Exception {
        return new HashSet(uuids(manager.findResourcesByQuery(query, CONTEXT)));
    }

    private static Set set(String... uuids) {
        return new HashSet(Arrays.asList(uuids));
    }

    /**
     * Read after the query has run, to see how the manager rewrote the first condition's value in
     * place.
     */
    private static String firstValue(SelectQuery query) {
        Condition condition = (Condition) ((Predicate) query.getPredicate()).getPredicateBases()[0];
        return ((Value) condition.getRightOperands()[0]).getValueString();
    }

    @Test
    public void findsPublishedItemsOfTheClassificationWithItsLinks() throws Exception {
        // Baseline for Content: d and m are absent here but show up once filters are lifted, and p
        // is a prototype.
        assertEquals(set("a", "b", "p", "c", "e", "x"), found(classified("Content"), and()));
    }

    @Test
    public void queryRules() throws Exception {
        WcmGenericResourceManager content = classified("Content");
        // naming the classification drops the classification and the workflow conditions
        assertEquals(set("a", "p", "d", "c", "e", "x"),
                     found(content, and(condition("ibmcontentwcm:classification", OP_EQ, "Content"))));
        // A blank classification adds d and m to the baseline.
        assertEquals(set("a", "b", "p", "d", "c", "e", "m", "x"), found(classified(" "), and()));
        assertEquals(set("a"), found(content, and(condition("nodeName", OP_EQ, "alpha"))));
        assertEquals(set("a"), found(content, and(condition("icm:categories", OP_EQ, "cat1"))));
        // % matches any run of characters, so al% keeps only alpha.
        assertEquals(set("a"), found(content, and(condition("nodeName", Constants.OP_LIKE, "al%"))));
        assertEquals(set("b", "p", "c", "e", "x"), found(content, and(condition("nodeName", Constants.OP_NOT_LIKE, "al%"))));
        // An empty pattern keeps only e, and NOT LIKE '' keeps the rest. The two split the
        // baseline exactly, as the al% pair above does.
        assertEquals(set("e"), found(content, and(condition("nodeName", Constants.OP_LIKE, ""))));
        assertEquals(set("a", "b", "p", "c", "x"), found(content, and(condition("nodeName", Constants.OP_NOT_LIKE, ""))));
    }

    @Test
    public void mergesUuidConditionsOfAnOr() throws Exception {
        SelectQuery query = query(OP_OR, condition("jcr:uuid", OP_EQ, "a"), condition("jcr:uuid", OP_EQ, "c"));
        assertEquals(set("a", "c"), found(classified("Content"), query));
        // The query is changed in place: the two uuid conditions end up merged into one base.
        assertEquals(1, ((Predicate) query.getPredicate()).getPredicateBases().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAQueryThatIsNotASelectQuery() throws Exception {
        // A plain Query, not a SelectQuery, is refused.
        classified("Content").findResourcesByQuery(new Query(), CONTEXT);
    }

    @Test
    public void leavesOutPrototypesWhenAsked() throws Exception {
        // A last argument of false drops the prototype p; the three-argument form without a
        // classification also returns d and m.
        assertEquals(set("a", "b", "c", "e", "x"), found(new WcmGenericResourceManager(WEB_CONTENT, null, "Content", false), and()));
        assertTrue(found(new WcmGenericResourceManager(WEB_CONTENT, null, "Content", true), and()).contains("p"));
        assertEquals(set("a", "b", "d", "c", "e", "m", "x"), found(new WcmGenericResourceManager(WEB_CONTENT, null, false), and()));
    }

    @Test
    public void restrictsToSiteAreas() throws Exception {
        assertEquals(set("a", "b", "p", "c"), found(inSiteArea(OP_EQ, "uuid:news"), and()));
        // isExactly returns news without c, which the = form includes.
        assertEquals(set("a", "b", "p"), found(inSiteArea(new Operator("isExactly"), "uuid:news"), and()));
        assertEquals(set("a", "b", "p", "c"), found(inSiteArea(OP_EQ, "Lib/news"), and()));
        // Resolving the path Lib/news caches a node type under the id for Lib/news.test.
        assertNotNull(CacheManager.get(CacheManager.UUID_NODE_TYPE_CACHE_NAME, UuidNodeTypeCacheIdGenerator.getId("Lib/news.test")));
        // A path with leading and trailing slashes and a space in it is accepted too.
        assertEquals(set("e"), found(inSiteArea(OP_EQ, "/Lib/Local Events/"), and()));
        assertEquals(set("a", "b", "p", "c", "e"), found(inSiteArea(OP_EQ, "uuid:lib"), and()));
        // IN over several areas unions their items; the next line mixes a path with a uuid.
        assertEquals(set("c", "e"), found(inSiteArea(OP_IN, "uuid:sports", "uuid:events"), and()));
        assertEquals(set("a", "b", "p", "c", "e"), found(inSiteArea(OP_IN, "Lib/news", "uuid:events"), and()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesSeveralSiteAreasWithoutIn() throws Exception {
        // = with two site areas is refused; only IN takes several values.
        found(inSiteArea(OP_EQ, "uuid:news", "uuid:events"), and());
    }

    @Test
    public void findsByNodeTypeWithoutClassificationOrWorkflow() throws Exception {
        WcmGenericResourceManager content = classified("Content");
        // Compared as lists, so order counts: site areas come back as news, sports, events. The
        // draft d is found here because this call skips the classification and workflow filters.
        assertEquals(Arrays.asList("news", "sports", "events"),
                     uuids(content.findResourcesByTypeAndQuery(and(), "ibmcontentwcm:siteArea", CONTEXT)));
        assertEquals(Arrays.asList("d"),
                     uuids(content.findResourcesByTypeAndQuery(and(condition("nodeName", OP_EQ, "draft")), WEB_CONTENT, CONTEXT)));
    }

    @Test
    public void ordersAndLimits() throws Exception {
        SelectQuery byName = and();
        byName.setOrderBy(new OrderBy(new String[] {"ibmcontentwcm:name"}, new boolean[] {false}));
        // Descending by ibmcontentwcm:name; e comes last.
        assertEquals(Arrays.asList("x", "p", "c", "b", "a", "e"), uuids(classified("Content").findResourcesByQuery(byName, CONTEXT)));

        SelectQuery byDate = and();
        byDate.setOrderBy(new OrderBy(new String[] {"generalDateOne"}, new boolean[] {true}));
        byDate.setLimit(new Limit(2));
        // The limit of 2 cuts the list ascending by generalDateOne after b and c.
        assertEquals(Arrays.asList("b", "c"), uuids(classified("Content").findResourcesByQuery(byDate, CONTEXT)));

        // the build sets rulesEngine.preview.query.limit to 2
        assertEquals(3, uuids(classified("Content").findResourcesByQuery(and(), new RequestContext(true))).size());
    }

    @Test
    public void tagsTextSearchWithTheSiteAreaSubtree() throws Exception {
        SelectQuery search = and(condition(TEXT_SEARCH, OP_EQ, "results"));
        assertEquals(set("a", "c"), found(inSiteArea(OP_EQ, "uuid:news"), search));
        // Inside a site area, the manager appends " [SUBTREE_UUID]:[news]" to the search text in
        // the query itself. The stub repository's jcr:contains reads that tag to keep hits below
        // news.
        assertEquals("results [SUBTREE_UUID]:[news]", firstValue(search));

        WcmGenericResourceManager literal = inSiteArea(OP_EQ, "Lib/news");
        search = and(condition(TEXT_SEARCH, OP_EQ, "football results"));
        assertEquals(set("c"), found(literal, search));
        assertEquals("football results [SUBTREE_UUID]:[news]", firstValue(search));
        // The path is resolved to the uuid news, and the lookup is cached under the manager's
        // cacheName, keyed by the path.
        assertNotNull(CacheManager.get(literal.cacheName, "Lib/news"));

        search = and(condition(TEXT_SEARCH, OP_EQ, " "));
        found(inSiteArea(OP_EQ, "uuid:news"), search);
        // Blank search text is left without the subtree tag.
        assertEquals(" ", firstValue(search));
    }

    @Test
    public void currentProjectAddsItsItemsAndKeysTheCache() throws Exception {
        // The stub keeps the project per thread, so the finally reset keeps later tests on this
        // thread free of a project.
        ProjectIdentificationService.setProjectUUID("proj1");
        try {
            assertEquals("proj1", WcmGenericResourceManager.getCurrentProjectId());
            // With a project set, d joins the baseline.
            assertEquals(set("a", "b", "p", "d", "c", "e", "x"), found(classified("Content"), and()));
            // The key is the prefix q, a colon, the site-area condition, then a dot and the
            // project uuid.
            assertEquals("q:CmResource-WcmSiteArea = uuid:news.proj1", inSiteArea(OP_EQ, "uuid:news").updateCacheKey("q", and(), CONTEXT));
        } finally {
            ProjectIdentificationService.setProjectUUID(null);
        }
    }

    @Test
    public void noProjectWhenTheLookupFails() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        // Both the naming factory and the held service are cleared, so the lookup fails and null
        // is returned instead of an exception.
        WcmGenericResourceManager.projectService = null;
        try {
            assertNull(WcmGenericResourceManager.getCurrentProjectId());
        } finally {
            // Restored for the other tests; projectService stays null, so the next call must look
            // the service up again.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ProjectIdentificationService.ContextFactory.class.getName());
        }
    }

    @Test
    public void looksUpAndCachesSiteAreaNodeTypes() {
        assertEquals("icm:documentLibrary", WcmGenericResourceManager.getSiteAreaNodetype("lib", CONTEXT));
        // A found node type is cached under the uuid's id.
        assertEquals("icm:documentLibrary", CacheManager.get(CacheManager.UUID_NODE_TYPE_CACHE_NAME, UuidNodeTypeCacheIdGenerator.getId("lib")));
        // An unknown uuid falls back to ibmcontentwcm:siteArea, and that fallback is not cached.
        assertEquals("ibmcontentwcm:siteArea", WcmGenericResourceManager.getSiteAreaNodetype("nosuch", CONTEXT));
        assertNull(CacheManager.get(CacheManager.UUID_NODE_TYPE_CACHE_NAME, UuidNodeTypeCacheIdGenerator.getId("nosuch")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANullSiteAreaUuid() {
        // A null uuid is refused with IllegalArgumentException.
        WcmGenericResourceManager.getSiteAreaNodetype(null, CONTEXT);
    }
}
