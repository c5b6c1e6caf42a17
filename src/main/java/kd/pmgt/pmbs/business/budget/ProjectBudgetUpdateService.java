/*
 * Writes the budget journal (pmbs_budgetflow) for a bill: the occupancy side (occupy*) and the
 * usage side (execute*), plus returns and transmissions.
 */
package kd.pmgt.pmbs.business.budget;

import java.util.Map;

import kd.pmgt.pmbs.common.budget.BudgetParam;

/**
 * 项目预算增减服务
 */
public interface ProjectBudgetUpdateService {

    /**
     * 预算占用：发起占用
     */
    void occupyOccupy(BudgetParam budgetParam);

    /**
     * 预算占用：占用生效
     */
    void occupyEffect(BudgetParam budgetParam);

    /**
     * 预算占用：退回
     */
    void occupyReturn(BudgetParam budgetParam);

    /**
     * 预算占用：释放
     */
    void occupyRelease(BudgetParam budgetParam);

    /**
     * 预算使用：发起占用
     */
    void executeOccupy(BudgetParam budgetParam);

    /**
     * 预算使用：执行生效
     */
    void executeEffect(BudgetParam budgetParam);

    /**
     * 预算使用：退回
     */
    void executeReturn(BudgetParam budgetParam);

    /**
     * 预算使用：释放
     */
    void executeRelease(BudgetParam budgetParam);

    /**
     * 退回占用预算
     */
    void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam);

    /**
     * 退回使用预算
     */
    void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam);

    /**
     * 传递预算
     */
    void transmissionBudget(Map<String, Object> budgetUpdateParam);
}
