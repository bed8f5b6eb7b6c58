/*
 * Copies a rule's resources into a RuleResultSet, which keeps each uuid once. It then sorts that
 * set in place by order-by keys read from the resources' properties.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.resources.cm.CmResource;
import com.ibm.websphere.query.base.OrderBy;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Gathers and sorts the resources of a rule's action.
 */
public class PznXMLActionInterpreter {

    public static void addToResults(Enumeration resources, RuleResultSet results) throws PersonalizationException {
        while (resources.hasMoreElements()) {
            Object resource = resources.nextElement();
            // Anything but a CmResource stops the copy with an exception, and resources read
            // before it stay in the results.
            if (!(resource instanceof CmResource)) {
                throw new PersonalizationException("not a content resource: " + resource);
            }
            results.add((CmResource) resource);
        }
    }

    /**
     * Sorts the results by the order-by keys on the resources' property values; an item without
     * the property comes first in ascending order.
     */
    public static void resortResults(final OrderBy orderBy, RuleResultSet results) {
        final String[] names = orderBy.getAttributeNames();
        final boolean[] ascending = orderBy.getAscending();
        // Collections.sort is stable, so items equal on every key keep their order; the ascending
        // array must be at least as long as the names.
        Collections.sort(results.values(), new Comparator() {
            public int compare(Object o1, Object o2) {
                for (int i = 0; i < names.length; i++) {
                    String v1 = ((CmResource) o1).getPropertyValue(names[i]);
                    String v2 = ((CmResource) o2).getPropertyValue(names[i]);
                    // Values compare as strings, so "10" sorts before "9". A missing value is
                    // lowest, so descending puts it last: null against "a" gives -1, which is
                    // negated to 1.
                    int c = (v1 == null) ? ((v2 == null) ? 0 : -1) : ((v2 == null) ? 1 : v1.compareTo(v2));
                    if (c != 0) {
                        return ascending[i] ? c : -c;
                    }
                }
                return 0;
            }
        });
    }
}
