// Stand-in for the content repository API: the type of a node.
package javax.jcr.nodetype;

/**
 * The type of a node.
 */
public interface NodeType {

    String getName();
}
