package com.ibm.websphere.query.base;

/**
 * The common type of conditions and predicates.
 */
public abstract class PredicateBase {
}
