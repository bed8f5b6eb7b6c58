/*
 * Joins conditions and nested predicates under one operator. A Predicate is itself a
 * PredicateBase, so predicates can be parts of other predicates.
 */
package com.ibm.websphere.query.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions and predicates joined by one operator (AND, OR).
 */
public class Predicate extends PredicateBase {

    private IOperator operator;
    private List predicateBases;

    public Predicate(IOperator operator, PredicateBase[] predicateBases) {
        this(operator, Arrays.asList(predicateBases));
    }

    public Predicate(IOperator operator, List predicateBases) {
        this.operator = operator;
        setPredicateBases(predicateBases);
    }

    public IOperator getOperator() {
        return operator;
    }

    public PredicateBase[] getPredicateBases() {
        return (PredicateBase[]) predicateBases.toArray(new PredicateBase[predicateBases.size()]);
    }

    public void setPredicateBases(List predicateBases) {
        // The list is copied, so parts added to the caller's list afterwards are not in the
        // predicate; an empty list is kept as it is.
        this.predicateBases = new ArrayList(predicateBases);
    }
}
