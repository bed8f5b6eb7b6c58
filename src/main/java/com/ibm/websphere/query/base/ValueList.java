package com.ibm.websphere.query.base;

/**
 * One right operand that stands for several values of one data type; a condition on it matches
 * any of them.
 */
public class ValueList implements IRightOperand {

    private String[] values;
    private int dataType;

    /**
     * The attribute name only tells whom the values are for; it is not kept.
     */
    public ValueList(String[] values, int dataType, String attributeName) {
        this.values = values;
        this.dataType = dataType;
    }

    public String[] getValues() {
        return values;
    }

    public int getDataType() {
        return dataType;
    }
}
