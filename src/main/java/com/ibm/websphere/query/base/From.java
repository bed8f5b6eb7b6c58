package com.ibm.websphere.query.base;

/**
 * The from clause of a select query.
 */
public class From {

    private Table table;

    public From(Table table) {
        this.table = table;
    }
}
