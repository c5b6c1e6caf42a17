/*
 * Defines the operations a budget control handler must supply: single and batch validation,
 * update, return and transmission. It also holds protected state for subclasses to fill and read.
 * Return and transmission get their inputs from a parameter map rather than from these fields.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.budget.CommonBudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

public abstract class AbstractBudgetControlHandler {

    // 供子类使用
    protected CommonBudgetParam commonBudgetParam;
    protected List<BudgetRegValue> budgetRegValues;
    protected BudgetRegValue budgetRegValue;
    protected DynamicObject project;
    protected DynamicObject contract;

    abstract List<BudgetValidateBean> validateBudget();

    abstract List<BudgetValidateBean> batchValidateBudget();

    abstract void updateBudget();

    abstract void returnBudget(Map<String, Object> budgetUpdateParam);

    abstract void transmissionBudget(Map<String, Object> budgetUpdateParam);
}
