package com.ibm.websphere.query.base;

/**
 * The sort keys of a query: attribute names, each ascending or descending. The arrays are shared,
 * so a name may be replaced in place.
 */
public class OrderBy {

    private String[] attributeNames;
    private boolean[] ascending;

    public OrderBy(String[] attributeNames, boolean[] ascending) {
        this.attributeNames = attributeNames;
        this.ascending = ascending;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    public boolean[] getAscending() {
        return ascending;
    }
}
