/*
 * Shared operators for conditions and predicates, and a value whose string is null.
 */
package com.ibm.websphere.query.base;

/**
 * The operators and values that queries share.
 */
public class Constants {

    /**
     * Operator equality goes by name, so new Operator("=") equals OP_EQ; the name is also the text
     * that Condition.toString writes.
     */
    public static final Operator OP_EQ = new Operator("=");
    public static final Operator OP_NEQ = new Operator("!=");
    public static final Operator OP_IS = new Operator("is");
    public static final Operator OP_ISNOT = new Operator("is not");
    public static final Operator OP_LIKE = new Operator("LIKE");
    public static final Operator OP_NOT_LIKE = new Operator("NOT LIKE");
    public static final Operator OP_IN = new Operator("IN");
    public static final Operator OP_OR = new Operator("OR");

    /** Stands for "no value". */
    public static final Value VALUE_NULL = new Value(null);
}
