package com.ibm.websphere.query.base;

/**
 * The left side of a condition.
 */
public interface ILeftOperand {
}
