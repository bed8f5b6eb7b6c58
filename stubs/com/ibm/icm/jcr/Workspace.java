// Stand-in for the content repository's workspace: its content is read from a document view XML
// file, each element a node named as the element.
package com.ibm.icm.jcr;

import java.io.InputStream;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.query.QueryManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A named workspace over a document view.
 */
public class Workspace {

    private String name;
    private Document document;

    public Workspace(String name, InputStream xml) throws RepositoryException {
        this.name = name;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(xml);
        } catch (Exception e) {
            throw new RepositoryException("cannot read workspace " + name + ": " + e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public QueryManager getQueryManager() {
        return new QueryManager(document);
    }

    /**
     * The node with that uuid whose node type is a key of nodeTypes (any type where nodeTypes is
     * null). The flag is accepted and not used.
     */
    public Node getNodeByUuid(String uuid, boolean flag, Map nodeTypes) throws RepositoryException {
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (uuid.equals(element.getAttribute("jcr:uuid"))
                    && ((nodeTypes == null) || nodeTypes.containsKey(element.getAttribute("jcr:primaryType")))) {
                return new Node(element);
            }
        }
        throw new RepositoryException("no node " + uuid);
    }
}
