// Stand-in for the content repository API: a property of a node.
package javax.jcr;

/**
 * A property of a node.
 */
public interface Property {

    String getString();
}
