package com.ibm.websphere.query.base;

/**
 * A right side operand of a condition.
 */
public interface IRightOperand {
}
