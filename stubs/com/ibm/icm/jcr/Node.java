// Stand-in for the content repository's node: one element of a workspace's document view.
package com.ibm.icm.jcr;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.w3c.dom.Element;

/**
 * A node over one element: its attributes are its properties, jcr:uuid its uuid and
 * jcr:primaryType its node type.
 */
public class Node implements javax.jcr.Node {

    private Element element;

    public Node(Element element) {
        this.element = element;
    }

    public String getUUID() {
        return element.getAttribute("jcr:uuid");
    }

    public NodeType getNodeType() {
        final String name = element.getAttribute("jcr:primaryType");
        return new NodeType() {
            public String getName() {
                return name;
            }
        };
    }

    public Property getProperty(String name) throws RepositoryException {
        if (!element.hasAttribute(name)) {
            throw new RepositoryException("no property " + name + " on node " + getUUID());
        }
        final String value = element.getAttribute(name);
        return new Property() {
            public String getString() {
                return value;
            }
        };
    }
}
