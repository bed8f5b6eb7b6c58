package com.ibm.websphere.query.base;

/**
 * What a query selects from: a node type.
 */
public class Table {

    private String nodeType;

    public Table(String nodeType) {
        this.nodeType = nodeType;
    }
}
