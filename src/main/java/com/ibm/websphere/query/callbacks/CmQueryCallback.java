/*
 * Turns a query's predicate tree and order-by into XPath text for the content repository.
 * buildPredicate walks the tree recursively: a Predicate becomes a parenthesized group joined by
 * its lowercased operator, and a Condition leaf is handed to its own buildString along with this
 * callback. buildCondition maps the attribute name through the property column map and turns every
 * right operand into a literal with toLiteral. It then picks the written form from the operator
 * name. Two static sets are shared by all instances: the numeric SQL types, which decide quoting,
 * and the non-sorting attribute names, which orderBySupported checks under the class lock.
 * buildOrderBy writes attribute names as given, without the column map.
 */
package com.ibm.websphere.query.callbacks;

import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.IAttribute;
import com.ibm.websphere.query.base.IQueryCallback;
import com.ibm.websphere.query.base.IRightOperand;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.Predicate;
import com.ibm.websphere.query.base.PredicateBase;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;
import com.ibm.websphere.query.base.ValueList;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes predicates and order-by clauses in the content repository's XPath dialect. Attribute
 * names are mapped through the resource manager's property column map.
 */
public class CmQueryCallback implements IQueryCallback {

    /**
     * Attribute name, after mapping, that turns a condition into a full-text jcr:contains on the
     * current node instead of a property test.
     */
    private static final String TEXT_SEARCH_ATTRIBUTE = "icm:textSearch";
    /**
     * Stripped from every value before it is written, so "uuid:news" is compared as news.
     */
    private static final String UUID_PREFIX = "uuid:";

    /**
     * java.sql.Types codes whose values toLiteral writes bare; a value of any other type is quoted
     * as a string.
     */
    private static final Set NUMERIC_TYPES = new HashSet();
    /**
     * Filled only through addNonSortingAttribute and read only by orderBySupported; both are
     * static synchronized, so every access holds the class lock.
     */
    private static final Set NON_SORTING_ATTRIBUTES = new HashSet();

    static {
        int[] types = {Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL, Types.FLOAT,
                       Types.REAL, Types.DOUBLE};
        for (int i = 0; i < types.length; i++) {
            // Boxed, so that toLiteral can look up a dataType with Integer.valueOf.
            NUMERIC_TYPES.add(Integer.valueOf(types[i]));
        }
    }

    /**
     * Query attribute names mapped to repository property names; a name missing from the map is
     * used unchanged. It must not be null, since buildCondition calls containsKey on it.
     */
    private Map propertyColumnMap;

    public CmQueryCallback(Map propertyColumnMap) {
        this.propertyColumnMap = propertyColumnMap;
    }

    /**
     * Names an attribute that the repository cannot sort on.
     */
    public static synchronized void addNonSortingAttribute(String attributeName) {
        NON_SORTING_ATTRIBUTES.add(attributeName);
    }

    /**
     * True where there is no order-by or none of its attributes is a non-sorting one.
     */
    public static synchronized boolean orderBySupported(OrderBy orderBy) {
        // A query without ordering needs no sorting, so it counts as supported.
        if (orderBy == null) {
            return true;
        }
        String[] names = orderBy.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            // One non-sorting attribute anywhere in the list rejects the whole order-by.
            if (NON_SORTING_ATTRIBUTES.contains(names[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * True where there are no operands or each is a Value whose string is null or empty.
     */
    public static boolean isRightOperandsEmpty(IRightOperand[] rightOperands) {
        // A null array fails the loop guard at once and so gives true, as an empty one does.
        for (int i = 0; (rightOperands != null) && (i < rightOperands.length); i++) {
            // Any operand that is not a Value counts as content, whatever it holds.
            if (!(rightOperands[i] instanceof Value)) {
                return false;
            }
            String valueString = ((Value) rightOperands[i]).getValueString();
            if ((valueString != null) && (valueString.length() > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the predicate as "(a and b)" or "(a or b)", skipping null members; a null or empty
     * predicate is written "true()".
     */
    public void buildPredicate(CmPredicate predicate, StringBuffer sb) throws QueryException {
        // A null base inside the wrapper reaches buildPredicateBase, which writes true() for it.
        buildPredicateBase(predicate.getPredicateBase(), sb);
    }

    /**
     * Recurses through nested Predicates, writing each member in its array order. Anything that is
     * neither a Condition nor a Predicate, including null, ends as true().
     */
    private void buildPredicateBase(PredicateBase pb, StringBuffer sb) throws QueryException {
        if (pb instanceof Condition) {
            ((Condition) pb).buildString(this, sb);
            return;
        }
        List members = new ArrayList();
        if (pb instanceof Predicate) {
            PredicateBase[] bases = ((Predicate) pb).getPredicateBases();
            for (int i = 0; i < bases.length; i++) {
                if (bases[i] != null) {
                    members.add(bases[i]);
                }
            }
        }
        // Reached for null, for a base of another kind, and for a Predicate whose members are all
        // null. The true() keeps an enclosing group well formed, as in "(x and true())".
        if (members.isEmpty()) {
            sb.append("true()");
            return;
        }
        // Only a Predicate gets here, because members is filled only in that branch. An operator
        // named AND over members a, b and c gives "(a and b and c)"; a single member gives "(a)".
        String operator = " " + ((Predicate) pb).getOperator().getName().toLowerCase() + " ";
        sb.append("(");
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) {
                sb.append(operator);
            }
            buildPredicateBase((PredicateBase) members.get(i), sb);
        }
        sb.append(")");
    }

    /**
     * The left operand must be an IAttribute and each right operand a Value or ValueList, or the
     * casts throw ClassCastException. At least one literal is needed, since literals.get(0) is
     * read.
     */
    public void buildCondition(Condition condition, StringBuffer sb) throws QueryException {
        String name = ((IAttribute) condition.getLeftOperand()).getName();
        if (propertyColumnMap.containsKey(name)) {
            name = (String) propertyColumnMap.get(name);
        }
        // Operator names below are compared exactly as written, case included: "LIKE" and "IN" in
        // capitals, but "is" and "is not" in lowercase.
        String operator = condition.getOperator().getName();

        // the literals of all values; null for a value that stands for "no value"
        List literals = new ArrayList();
        IRightOperand[] rightOperands = condition.getRightOperands();
        for (int i = 0; i < rightOperands.length; i++) {
            // A ValueList gives one literal per value, all of the list's data type, so IN over
            // three values yields three literals.
            if (rightOperands[i] instanceof ValueList) {
                ValueList valueList = (ValueList) rightOperands[i];
                String[] values = valueList.getValues();
                for (int j = 0; j < values.length; j++) {
                    literals.add(toLiteral(values[j], valueList.getDataType()));
                }
            }
            else {
                Value value = (Value) rightOperands[i];
                literals.add(toLiteral(value.getValueString(), value.getDataType()));
            }
        }
        // The first literal drives every form except the equality ones; it is null when the first
        // value string is null.
        String first = (String) literals.get(0);

        // A text search whose first value is null falls through to the operator branches. For
        // example, the value "results" gives jcr:contains(., 'results').
        if (TEXT_SEARCH_ATTRIBUTE.equals(name) && (first != null)) {
            sb.append("jcr:contains(., ").append(first).append(")");
        }
        else if ("LIKE".equals(operator)) {
            // The pattern goes through toLiteral only, so the % and _ wildcards keep their meaning
            // for jcr:like.
            sb.append("jcr:like(@").append(name).append(", ").append(first).append(")");
        }
        else if ("NOT LIKE".equals(operator)) {
            sb.append("not(jcr:like(@").append(name).append(", ").append(first).append("))");
        }
        else if ("=".equals(operator) || "is".equals(operator) || "IN".equals(operator)) {
            // =, is and IN share one form. For example, name n with the literals 'x' and 'y' gives
            // (@n = 'x' or @n = 'y').
            sb.append(anyEquals(name, literals));
        }
        else if ("!=".equals(operator) || "is not".equals(operator)) {
            // A single null value under != or "is not" means the property must exist, so it is
            // written as the bare @name test.
            if ((literals.size() == 1) && (first == null)) {
                sb.append("@").append(name);
            }
            else {
                // Otherwise the whole disjunction is negated: != 'x' on n gives not(@n = 'x').
                sb.append("not(").append(anyEquals(name, literals)).append(")");
            }
        }
        else {
            // Any other operator, such as > or <=, is written infix exactly as named, using the
            // first literal only; further literals are ignored.
            sb.append("@").append(name).append(" ").append(operator).append(" ").append(first);
        }
    }

    /**
     * "@name = v", or "(@name = v1 or @name = v2)" for several values; "not(@name)" for no value.
     */
    private String anyEquals(String name, List literals) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < literals.size(); i++) {
            if (i > 0) {
                sb.append(" or ");
            }
            String literal = (String) literals.get(i);
            // A null literal tests for absence, so "is" with no value on n gives not(@n).
            sb.append((literal == null) ? "not(@" + name + ")" : "@" + name + " = " + literal);
        }
        // Two or more literals are parenthesized so that the or-chain stays one unit inside an
        // enclosing "and". An empty list gives an empty string.
        return (literals.size() > 1) ? "(" + sb + ")" : sb.toString();
    }

    /**
     * Null stays null, so callers can tell "no value" apart. Otherwise the uuid: prefix is
     * stripped first; then numeric types are written bare, and anything else is single-quoted with
     * inner quotes doubled. For example, uuid:news as VARCHAR gives 'news', O'Neil gives
     * 'O''Neil', and 42 as INTEGER gives 42.
     */
    private String toLiteral(String valueString, int dataType) {
        if (valueString == null) {
            return null;
        }
        if (valueString.startsWith(UUID_PREFIX)) {
            valueString = valueString.substring(UUID_PREFIX.length());
        }
        if (NUMERIC_TYPES.contains(Integer.valueOf(dataType))) {
            return valueString;
        }
        return "'" + valueString.replaceAll("'", "''") + "'";
    }

    /**
     * Writes "order by @a ascending, @b descending"; nothing where the query has no order-by.
     */
    public void buildOrderBy(SelectQuery query, StringBuffer sb) {
        OrderBy orderBy = query.getOrderBy();
        if (orderBy == null) {
            return;
        }
        String[] names = orderBy.getAttributeNames();
        // Entry i pairs with name i, so this array must be at least as long as names.
        boolean[] ascending = orderBy.getAscending();
        for (int i = 0; i < names.length; i++) {
            // Nothing is written before "order by", so the caller supplies any separating space.
            // For example, names {ibmcontentwcm:name} with ascending {false} give "order by
            // @ibmcontentwcm:name descending".
            sb.append((i == 0) ? "order by @" : ", @");
            sb.append(names[i]).append(ascending[i] ? " ascending" : " descending");
        }
    }
}
