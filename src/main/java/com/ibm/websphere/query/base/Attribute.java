/*
 * A named query attribute with a java.sql.Types data type, which is VARCHAR unless one is given.
 */
package com.ibm.websphere.query.base;

import java.sql.Types;

/**
 * An attribute of a resource, by name and data type.
 */
public class Attribute implements IAttribute {

    private String name;
    private int dataType;

    public Attribute(String name) {
        this(name, Types.VARCHAR);
    }

    public Attribute(String name, int dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public String toString() {
        // Condition.toString prints the attribute through this, so it shows as its name alone.
        return name;
    }
}
