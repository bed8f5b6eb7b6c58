package com.ibm.websphere.query.base;

/**
 * Thrown when a query cannot be built or run.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
