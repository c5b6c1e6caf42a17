/*
 * Checks bills' budget needs against a project budget's occupancy or available balance.
 */
package kd.pmgt.pmbs.business.budget;

import java.util.List;

import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 项目预算校验服务
 */
public interface ProjectBudgetValidateService {

    /**
     * 校验占用余额
     */
    List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam);

    /**
     * 校验可用余额
     */
    List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam);

    /**
     * 批量校验占用余额
     */
    List<BudgetValidateBean> batchCheckOccupyBalance(List<BudgetParam> budgetParams);

    /**
     * 批量校验可用余额
     */
    List<BudgetValidateBean> batchCheckAvailableBalance(List<BudgetParam> budgetParams);
}
