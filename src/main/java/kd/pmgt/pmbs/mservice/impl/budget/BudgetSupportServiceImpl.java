/*
 * Hands each budget operation to a fresh ProjectBudgetSupportServiceImpl, which as the assigned
 * AbstractBudgetControlHandler implements the abstract operations. The handler is built from the
 * BudgetParam given at construction, or, for batch validation, from the list passed in. The
 * handler field is overwritten on every call, so an instance carries nothing from one operation to
 * the next.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * description: 将预算校验、增减、退回、传递交给项目预算控制处理器
 */
public class BudgetSupportServiceImpl {

    private static final Log logger = LogFactory.getLog(BudgetSupportServiceImpl.class);
    private BudgetParam budgetParam;
    private AbstractBudgetControlHandler budgetControlHandler;

    public BudgetSupportServiceImpl(BudgetParam budgetParam) {
        this.budgetParam = budgetParam;
    }

    /**
     * 单张校验预算
     */
    public List<BudgetValidateBean> validateBudget() {

        // Needs a non-null budgetParam. A service constructed with null, as the return and
        // transmission paths do, would throw a NullPointerException here.
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(budgetParam.getCommonBudgetUpdateParam(),
                budgetParam.getBudgetRegValues());
        return budgetControlHandler.validateBudget();
    }

    /**
     * 批量校验预算
     */
    public List<BudgetValidateBean> batchValidateBudget(List<BudgetParam> budgetParams) {
        for (BudgetParam budgetParam : budgetParams) {
            budgetParam.getCommonBudgetUpdateParam();
            budgetParam.getBudgetRegValues();
        }
        // The whole list goes to a single handler, so every bill is validated in one call and the
        // results come back as one list of beans.
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(budgetParams);
        return budgetControlHandler.batchValidateBudget();
    }

    /**
     * 预算控制数据增减
     */
    public void updateBudget() {
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(budgetParam.getCommonBudgetUpdateParam(),
                budgetParam.getBudgetRegValues());
        budgetControlHandler.updateBudget();
    }

    /**
     * 退回预算控制
     */
    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        // Return and transmission build the handler with no common parameters or registration
        // values, because everything they need travels in the map.
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(null, null);
        budgetControlHandler.returnBudget(budgetUpdateParam);
    }

    /**
     * 传递预算控制
     */
    public void transmissionBudget(Map<String, Object> budgetUpdateParam) {
        budgetControlHandler = new ProjectBudgetSupportServiceImpl(null, null);
        budgetControlHandler.transmissionBudget(budgetUpdateParam);

    }
}
