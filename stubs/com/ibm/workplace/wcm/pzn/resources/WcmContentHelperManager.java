// Stand-in for the content manager's helper: it names the content manager's own site node type.
package com.ibm.workplace.wcm.pzn.resources;

import java.util.Collections;
import java.util.Map;

/**
 * Tells the personalization layer about the content manager's node types.
 */
public class WcmContentHelperManager {

    private static final WcmContentHelperManager INSTANCE = new WcmContentHelperManager();

    public static WcmContentHelperManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the node types that stand for sites and site areas.
     */
    public void addSiteAreaNodetypes(Map nodeTypes) {
        nodeTypes.put("ibmcontentwcm:site", Collections.EMPTY_SET);
    }
}
