package com.ibm.websphere.query.base;

/**
 * The most results a query returns.
 */
public class Limit {

    private int limitValue;

    public Limit(int limitValue) {
        this.limitValue = limitValue;
    }

    public int getLimitValue() {
        return limitValue;
    }
}
