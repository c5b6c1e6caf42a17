/*
 * What every budget update or validation is about: the bill, the operation and its budget action.
 */
package kd.pmgt.pmbs.common.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.operation.Operation;

/**
 * 预算通用参数
 */
public class CommonBudgetParam {

    /**
     * 业务单据
     */
    public DynamicObject bill;

    /**
     * 预算行为，如 requestProjectBudget
     */
    public String budgetAction;

    /**
     * 单据操作
     */
    public Operation operation;

    public Operation getOp() {
        return operation;
    }

    public String getBudgetAction() {
        return budgetAction;
    }
}
