/*
 * Loads a workspace from the XML file named first and builds an AND query from the ATTRIBUTE=VALUE
 * arguments, with an optional site area condition. It runs the query through a
 * WcmGenericResourceManager set to the Content classification and prints the uuid of each item
 * found. The workspace is added before anything else, so CmUtility takes it as its default
 * workspace.
 */
import com.ibm.icm.jcr.Workspace;
import com.ibm.portal.services.project.ProjectIdentificationService;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.resources.cm.CmResource;
import com.ibm.websphere.personalization.resources.cm.WcmGenericResourceManager;
import com.ibm.websphere.personalization.utils.CmUtility;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Constants;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

/**
 * Finds the published Content items of a content file, as a rule would, and prints their uuids.
 * Arguments: CONTENT_XML [SITE_AREA] [ATTRIBUTE=VALUE ...]; the site area as uuid:X or
 * Library/area, the conditions ANDed.
 */
public class FindContent {

    public static void main(String[] args) throws Exception {
        // Without the content file nothing can be loaded, so the usage is printed and the JVM
        // exits with status 2.
        if (args.length < 1) {
            System.err.println("usage: FindContent CONTENT_XML [SITE_AREA] [ATTRIBUTE=VALUE ...]");
            System.exit(2);
        }
        CmUtility.getInstance().addWorkspace(new Workspace("default", new FileInputStream(args[0])));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ProjectIdentificationService.ContextFactory.class.getName());

        Map properties = new HashMap();
        properties.put("pzn/contentClassification", "Content");
        Condition[] siteArea = null;
        List conditions = new ArrayList();
        // An argument without '=' is the site area, and a later one replaces an earlier one, so
        // only the last counts. The rest split at the first '=', so "title=a=b" gives attribute
        // title and value a=b.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                siteArea = new Condition[] {new Condition(new Attribute(WcmGenericResourceManager.CMRESOURCE_WCMSITEAREA),
                                                          Constants.OP_EQ, new Value(args[i]))};
            }
            else {
                conditions.add(new Condition(new Attribute(args[i].substring(0, eq)), Constants.OP_EQ,
                                             new Value(args[i].substring(eq + 1))));
            }
        }
        WcmGenericResourceManager manager = new WcmGenericResourceManager(siteArea, properties);

        SelectQuery query = new SelectQuery();
        // The Predicate copies the list, so every condition must be added before this line; with
        // no ATTRIBUTE=VALUE arguments the AND list is empty.
        query.setPredicate(new Predicate(new Operator("AND"), conditions));
        Enumeration items = manager.findResourcesByQuery(query, new RequestContext(false));
        while (items.hasMoreElements()) {
            // Each element is cast to CmResource, and an element of any other type throws a
            // ClassCastException.
            System.out.println(((CmResource) items.nextElement()).getUuid());
        }
    }
}
