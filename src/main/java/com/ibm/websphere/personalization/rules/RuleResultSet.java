package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.resources.cm.CmResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The resources a rule returns, in order, each uuid once.
 */
public class RuleResultSet {

    private List values = new ArrayList();
    private Set uuids = new HashSet();

    public void add(CmResource resource) {
        if (uuids.add(resource.getUuid())) {
            values.add(resource);
        }
    }

    /**
     * The resources in order; the list itself, so it can be sorted in place.
     */
    public List values() {
        return values;
    }

    /**
     * Keeps the first n resources.
     */
    public void limit(int n) {
        if (n < values.size()) {
            values.subList(n, values.size()).clear();
        }
    }
}
