package com.ibm.websphere.query.base;

/**
 * Writes a condition in the form a back end needs.
 */
public interface IQueryCallback {

    void buildCondition(Condition condition, StringBuffer sb) throws QueryException;
}
