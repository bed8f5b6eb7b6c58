package com.ibm.websphere.personalization;

import java.util.HashMap;
import java.util.Map;

/**
 * The request that a rule runs for: its attributes and whether it is a preview.
 */
public class RequestContext {

    private Map attributes = new HashMap();
    private boolean previewMode;

    public RequestContext(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setRequestAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getRequestAttribute(String name) {
        return (String) attributes.get(name);
    }

    public boolean isPreviewMode() {
        return previewMode;
    }
}
