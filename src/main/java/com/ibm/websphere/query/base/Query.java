/*
 * Holds the predicate of a query, which is null until setPredicate is called.
 */
package com.ibm.websphere.query.base;

/**
 * A query: its predicate.
 */
public class Query {

    private PredicateBase predicate;

    public PredicateBase getPredicate() {
        return predicate;
    }

    public void setPredicate(PredicateBase predicate) {
        this.predicate = predicate;
    }
}
