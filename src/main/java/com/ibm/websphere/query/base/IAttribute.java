package com.ibm.websphere.query.base;

/**
 * A named attribute with a java.sql.Types data type.
 */
public interface IAttribute extends ILeftOperand {

    String getName();

    int getDataType();
}
