/*
 * Holds one left operand, an operator and a list of right operands. The condition writes itself
 * either through a callback or as text of the form name op v1,v2.
 */
package com.ibm.websphere.query.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition: a left operand, an operator and one or more right operands.
 */
public class Condition extends PredicateBase {

    private ILeftOperand leftOperand;
    private IOperator operator;
    /**
     * Holds one operand after construction, since the constructor adds it; setRightOperands may
     * replace it with any number, including none.
     */
    private List rightOperands = new ArrayList();

    public Condition(ILeftOperand leftOperand, IOperator operator, IRightOperand rightOperand) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        rightOperands.add(rightOperand);
    }

    public ILeftOperand getLeftOperand() {
        return leftOperand;
    }

    public void setLeftOperand(ILeftOperand leftOperand) {
        this.leftOperand = leftOperand;
    }

    public IOperator getOperator() {
        return operator;
    }

    public void setOperator(IOperator operator) {
        this.operator = operator;
    }

    public IRightOperand[] getRightOperands() {
        // A new array is made on each call, so changing it leaves the condition alone.
        return (IRightOperand[]) rightOperands.toArray(new IRightOperand[rightOperands.size()]);
    }

    public void setRightOperands(IRightOperand[] operands) {
        // The operands are copied into a new list, so later changes to the caller's array are not
        // seen.
        rightOperands = new ArrayList(Arrays.asList(operands));
    }

    public void addRightOperand(IRightOperand operand) {
        rightOperands.add(operand);
    }

    /**
     * Hands this condition to the callback, which writes it to sb.
     */
    public void buildString(IQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildCondition(this, sb);
    }

    /**
     * The form "name op v1,v2".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Operands print through their toString: Attribute title, OP_EQ and values a then b give
        // "title = a,b", and VALUE_NULL prints as null.
        sb.append(leftOperand).append(' ').append(operator).append(' ');
        for (int i = 0; i < rightOperands.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(rightOperands.get(i));
        }
        return sb.toString();
    }
}
