package com.ibm.websphere.query.base;

/**
 * A condition or predicate operator.
 */
public interface IOperator {

    String getName();
}
