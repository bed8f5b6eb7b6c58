// Stand-in for the content repository API as this project calls it: a node.
package javax.jcr;

import javax.jcr.nodetype.NodeType;

/**
 * A node of the repository.
 */
public interface Node {

    String getUUID();

    NodeType getNodeType();

    /**
     * The named property; a RepositoryException where the node has none.
     */
    Property getProperty(String name) throws RepositoryException;
}
