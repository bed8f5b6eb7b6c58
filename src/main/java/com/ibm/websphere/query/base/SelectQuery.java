package com.ibm.websphere.query.base;

/**
 * A query with a from clause, an order-by and a limit.
 */
public class SelectQuery extends Query {

    private From from;
    private OrderBy orderBy;
    private Limit limit;

    public SelectQuery() {
    }

    /**
     * The copy shares the parts of the original; setting a part on it leaves the original alone.
     */
    public SelectQuery(SelectQuery query) {
        setPredicate(query.getPredicate());
        from = query.from;
        orderBy = query.orderBy;
        limit = query.limit;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public Limit getLimit() {
        return limit;
    }

    public void setLimit(Limit limit) {
        this.limit = limit;
    }
}
