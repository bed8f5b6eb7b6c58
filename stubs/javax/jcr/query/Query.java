// Stand-in for the content repository's query: the statement is evaluated with the JDK's XPath
// on the workspace's document view, with the repository's functions jcr:like and jcr:contains.
package javax.jcr.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A statement in the repository's XPath dialect: "element(*,T)" steps, a trailing
 * "order by @a ascending, @b descending", and the functions jcr:like(@p, pattern) and
 * jcr:contains(node, text).
 */
public class Query {

    private static final String ORDER_BY = " order by ";
    private static final String SUBTREE_TAG = " [SUBTREE_UUID]:[";

    private Document document;
    private String statement;

    Query(Document document, String statement) {
        this.document = document;
        this.statement = statement;
    }

    public QueryResultIterator execute() throws RepositoryException {
        String xpath = statement.trim();
        String orderBy = null;
        int at = xpath.lastIndexOf(ORDER_BY);
        if (at >= 0) {
            orderBy = xpath.substring(at + ORDER_BY.length());
            xpath = xpath.substring(0, at);
        }
        // This stub matches element(*,T) only where jcr:primaryType equals T exactly, unlike JCR,
        // where element(*,T) also matches nodes of a subtype of T.
        xpath = xpath.replaceAll("element\\(\\*,\\s*([^)\\s]+)\\s*\\)", "*[@jcr:primaryType='$1']")
                     .replaceAll("/\\s*(?=[|)])", "");

        final Element root = document.getDocumentElement();
        XPath evaluator = XPathFactory.newInstance().newXPath();
        evaluator.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return root.lookupNamespaceURI(prefix);
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
        evaluator.setXPathFunctionResolver(new XPathFunctionResolver() {
            public XPathFunction resolveFunction(QName name, int arity) {
                return "like".equals(name.getLocalPart()) ? LIKE
                     : "contains".equals(name.getLocalPart()) ? CONTAINS : null;
            }
        });
        List nodes = new ArrayList();
        try {
            NodeList found = (NodeList) evaluator.evaluate(xpath, document, XPathConstants.NODESET);
            for (int i = 0; i < found.getLength(); i++) {
                if (found.item(i) instanceof Element) {
                    nodes.add(found.item(i));
                }
            }
        } catch (XPathExpressionException e) {
            throw new RepositoryException("invalid query " + statement + ": " + e);
        }
        if (orderBy != null) {
            sort(nodes, orderBy.trim().split("\\s*,\\s*"));
        }
        for (int i = 0; i < nodes.size(); i++) {
            nodes.set(i, new com.ibm.icm.jcr.Node((Element) nodes.get(i)));
        }
        return new QueryResultIterator(nodes);
    }

    /**
     * Sorts by keys of the form "@name ascending" or "@name descending".
     */
    private static void sort(List elements, String[] keys) {
        final String[] names = new String[keys.length];
        final boolean[] descending = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String[] key = keys[i].split("\\s+");
            names[i] = key[0].substring(1);
            descending[i] = (key.length > 1) && "descending".equals(key[1]);
        }
        Collections.sort(elements, new Comparator() {
            public int compare(Object o1, Object o2) {
                for (int i = 0; i < names.length; i++) {
                    // This stub compares every property as a string, so numbers and dates sort by
                    // their text, whereas JCR orders values by their property type.
                    int c = ((Element) o1).getAttribute(names[i]).compareTo(((Element) o2).getAttribute(names[i]));
                    if (c != 0) {
                        return descending[i] ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    /** jcr:like(@p, pattern): '%' stands for any run of characters, '_' for one. */
    private static final XPathFunction LIKE = new XPathFunction() {
        public Object evaluate(List args) {
            String pattern = (String) args.get(1);
            StringBuffer regex = new StringBuffer();
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                regex.append((c == '%') ? ".*" : (c == '_') ? "." : Pattern.quote(String.valueOf(c)));
            }
            NodeList values = (NodeList) args.get(0);
            for (int i = 0; i < values.getLength(); i++) {
                if (values.item(i).getNodeValue().matches(regex.toString())) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
    };

    /**
     * jcr:contains(node, text): each word of the text is in one of the node's property values,
     * ignoring case. A text ending in " [SUBTREE_UUID]:[U]" matches only nodes below node U.
     */
    private static final XPathFunction CONTAINS = new XPathFunction() {
        public Object evaluate(List args) {
            Element element = (Element) ((NodeList) args.get(0)).item(0);
            String text = (String) args.get(1);
            int tag = text.lastIndexOf(SUBTREE_TAG);
            if ((tag >= 0) && text.endsWith("]")) {
                String subtree = text.substring(tag + SUBTREE_TAG.length(), text.length() - 1);
                text = text.substring(0, tag);
                boolean below = false;
                for (org.w3c.dom.Node p = element.getParentNode(); !below && (p instanceof Element); p = p.getParentNode()) {
                    below = subtree.equals(((Element) p).getAttribute("jcr:uuid"));
                }
                if (!below) {
                    return Boolean.FALSE;
                }
            }
            NamedNodeMap properties = element.getAttributes();
            StringTokenizer words = new StringTokenizer(text.toLowerCase());
            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                boolean found = false;
                for (int i = 0; !found && (i < properties.getLength()); i++) {
                    found = properties.item(i).getNodeValue().toLowerCase().indexOf(word) >= 0;
                }
                if (!found) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    };
}
