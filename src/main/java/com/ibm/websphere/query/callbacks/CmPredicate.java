/*
 * Wraps one PredicateBase so it can be passed to CmQueryCallback.buildPredicate, which reads it
 * back through getPredicateBase.
 */
package com.ibm.websphere.query.callbacks;

import com.ibm.websphere.query.base.PredicateBase;

/**
 * A predicate handed to CmQueryCallback.buildPredicate.
 */
public class CmPredicate {

    private PredicateBase predicateBase;

    public CmPredicate(PredicateBase predicateBase) {
        this.predicateBase = predicateBase;
    }

    public PredicateBase getPredicateBase() {
        return predicateBase;
    }
}
