// Stand-in for the content repository's query manager, in the form this project calls it.
package javax.jcr.query;

import org.w3c.dom.Document;

/**
 * Makes queries over a workspace's document.
 */
public class QueryManager {

    private Document document;

    public QueryManager(Document document) {
        this.document = document;
    }

    /**
     * The language is accepted and not used: statements are always the repository's XPath.
     */
    public Query createQuery(String statement, int language) {
        return new Query(document, statement);
    }
}
