package com.ibm.websphere.query.base;

/**
 * An operator, equal to any other operator of the same name.
 */
public class Operator implements IOperator {

    private String name;

    public Operator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return (o instanceof IOperator) && name.equals(((IOperator) o).getName());
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
