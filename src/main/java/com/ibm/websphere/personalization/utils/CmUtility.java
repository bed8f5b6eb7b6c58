/*
 * Keeps one shared registry of workspaces by name. The first name added stays the default even
 * after later workspaces are added, and adding a workspace under an existing name replaces it.
 */
package com.ibm.websphere.personalization.utils;

import com.ibm.icm.jcr.Workspace;
import com.ibm.websphere.personalization.RequestContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The content repository's workspaces, by name. The first workspace added is the default one.
 */
public class CmUtility {

    private static final CmUtility INSTANCE = new CmUtility();

    private Map workspaces = new HashMap();
    private String defaultWorkspaceName;

    public static CmUtility getInstance() {
        return INSTANCE;
    }

    public synchronized void addWorkspace(Workspace workspace) {
        if (defaultWorkspaceName == null) {
            defaultWorkspaceName = workspace.getName();
        }
        workspaces.put(workspace.getName(), workspace);
    }

    public synchronized String getDefaultWorkspaceName() {
        return defaultWorkspaceName;
    }

    public synchronized Workspace getWorkspace(String name, RequestContext context) {
        // The lookup goes by name alone, and an unknown or null name gives null.
        return (Workspace) workspaces.get(name);
    }
}
