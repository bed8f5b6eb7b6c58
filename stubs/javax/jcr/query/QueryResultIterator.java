// Stand-in for the content repository's query result iterator, in the form this project calls it.
package javax.jcr.query;

import java.util.List;

/**
 * The nodes that a query found, in order.
 */
public class QueryResultIterator {

    private List nodes;
    private int position;

    QueryResultIterator(List nodes) {
        this.nodes = nodes;
    }

    public long getSize() {
        return nodes.size();
    }

    public boolean hasNext() {
        return position < nodes.size();
    }

    public QueryResult nextQueryResult() {
        return new QueryResult((javax.jcr.Node) nodes.get(position++));
    }
}
