package com.ibm.websphere.personalization.resources.cm;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * One content item of the repository.
 */
public class CmResource {

    private Node node;

    public CmResource(Node node) {
        this.node = node;
    }

    public String getUuid() {
        return node.getUUID();
    }

    /**
     * The value of the named property, or null where the item has none.
     */
    public String getPropertyValue(String name) {
        try {
            return node.getProperty(name).getString();
        } catch (RepositoryException e) {
            return null;
        }
    }
}
