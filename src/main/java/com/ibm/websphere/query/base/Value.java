package com.ibm.websphere.query.base;

import java.sql.Types;

/**
 * One value of a condition, with its java.sql.Types data type.
 */
public class Value implements IRightOperand {

    private String valueString;
    private int dataType;

    public Value(String valueString) {
        this(valueString, Types.VARCHAR);
    }

    public Value(String valueString, int dataType) {
        this.valueString = valueString;
        this.dataType = dataType;
    }

    /**
     * The attribute name only tells whom the value is for; it is not kept.
     */
    public Value(String valueString, int dataType, String attributeName) {
        this(valueString, dataType);
    }

    public String getValueString() {
        return valueString;
    }

    public int getDataType() {
        return dataType;
    }

    public String toString() {
        return valueString;
    }
}
