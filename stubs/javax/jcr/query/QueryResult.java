// Stand-in for the content repository's query result, in the form this project calls it.
package javax.jcr.query;

import javax.jcr.Node;

/**
 * One node that a query found.
 */
public class QueryResult {

    private Node node;

    QueryResult(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
