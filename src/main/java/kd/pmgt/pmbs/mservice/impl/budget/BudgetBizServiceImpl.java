/*
 * Entry point for budget operations. Each public method builds a new BudgetSupportServiceImpl and
 * forwards to it, so no state survives between calls. Update and single validation pass the
 * BudgetParam to the constructor. Return, transmission and batch validation pass null and hand
 * their data to the method instead. Validation yields a list of per-bill beans, which
 * analysisValidateInfo folds into one BudgetValidateResult. That result holds the over-control and
 * over-reminder flags, a message text and the ids of the bills that produced messages.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;

/**
 * description: 项目预算操作入口
 */
public class BudgetBizServiceImpl {

    /**
     * 预算数据增减
     *
     * @param budgetParam 参数包括预算单据、操作等
     */
    public void updateBudget(BudgetParam budgetParam) {
        BudgetSupportServiceImpl budgetSupportService = new BudgetSupportServiceImpl(budgetParam);
        budgetSupportService.updateBudget();
    }

    /**
     * 退回预算控制
     *
     * @param budgetUpdateParam 退回参数
     */
    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        BudgetSupportServiceImpl budgetService = new BudgetSupportServiceImpl(null);
        budgetService.returnBudget(budgetUpdateParam);
    }

    /**
     * 传递变更 预算控制
     *
     * @param budgetUpdateParam 传递参数
     */
    public void transmissionBudget(Map<String, Object> budgetUpdateParam) {

        BudgetSupportServiceImpl budgetService = new BudgetSupportServiceImpl(null);
        budgetService.transmissionBudget(budgetUpdateParam);

    }

    /**
     * 校验预算控制
     *
     * @param budgetParam 校验参数
     * @return 校验结果提示信息
     */
    public BudgetValidateResult validateBudget(BudgetParam budgetParam) {
        BudgetSupportServiceImpl budgetService = new BudgetSupportServiceImpl(budgetParam);
        List<BudgetValidateBean> validateBeanList = budgetService.validateBudget();
        return analysisValidateInfo(validateBeanList);
    }

    /**
     * 校验预算控制
     *
     * @param budgetParams 校验参数
     * @return 校验结果提示信息
     */
    public BudgetValidateResult batchValidateBudget(List<BudgetParam> budgetParams) {
        List<BudgetValidateBean> validateBeanList = new ArrayList<>();
        // An empty list skips the handler entirely. The result then has both flags false, an empty
        // message and no bill ids.
        if (!budgetParams.isEmpty()) {
            BudgetSupportServiceImpl budgetService = new BudgetSupportServiceImpl(null);
            validateBeanList = budgetService.batchValidateBudget(budgetParams);
        }
        return analysisValidateInfo(validateBeanList);
    }

    /**
     * Works in two passes. The first sets the flags from beans whose budget control is on. The
     * second collects messages only for the stronger level found.
     */
    protected BudgetValidateResult analysisValidateInfo(List<BudgetValidateBean> validateBeanList) {
        BudgetValidateResult budgetValidateResult = new BudgetValidateResult();
        StringBuilder msg = new StringBuilder();
        boolean strongControl = false;
        boolean weakControl = false;
        for (BudgetValidateBean validate : validateBeanList) {
            if (!validate.isBudgetCtrl()) {
                continue;
            }
            // Each flag latches once any controlled bean reports it, and later beans cannot clear
            // it.
            if (!strongControl) {
                strongControl = validate.isStrongControl();
            }
            if (!weakControl) {
                weakControl = validate.isWeakControl();
            }
        }
        budgetValidateResult.setOutOfRemind(weakControl);
        budgetValidateResult.setOutOfControl(strongControl);

        List<String> tipList = new ArrayList<>();
        Set<String> billIds = new HashSet<>();
        // Strong control wins: when any bean is strong, weak-only messages are left out. For
        // example, bean A (strong, "over limit") and bean B (weak, "near limit") give outOfControl
        // and outOfRemind both true, but the message holds only "over limit".
        if (strongControl) {
            for (BudgetValidateBean validate : validateBeanList) {
                if (!validate.isBudgetCtrl() || !validate.isStrongControl()) {
                    continue;
                }
                if (StringUtils.isNotEmpty(validate.getResultMsg())) {
                    // A bill id is recorded whenever its bean has a non-empty message, even if
                    // another bill already added the same text.
                    billIds.add(validate.getBillId());
                }

                // Identical texts are appended once, each followed by CRLF, so two bills with the
                // same text give a single line.
                if (tipList.contains(validate.getResultMsg())) {
                    continue;
                } else {
                    tipList.add(validate.getResultMsg());
                    msg.append(validate.getResultMsg()).append("\r\n");
                }
            }

        } else if (weakControl) {
            for (BudgetValidateBean validate : validateBeanList) {
                if (!validate.isBudgetCtrl() || !validate.isWeakControl()) {
                    continue;
                }
                if (StringUtils.isNotEmpty(validate.getResultMsg())) {
                    billIds.add(validate.getBillId());
                }
                if (tipList.contains(validate.getResultMsg())) {
                    continue;
                } else {
                    tipList.add(validate.getResultMsg());
                    msg.append(validate.getResultMsg()).append("\r\n");
                }
            }
        }
        budgetValidateResult.setMsg(msg.toString());
        // Bill ids are set only when at least one was collected.
        if (billIds.size() > 0) {
            budgetValidateResult.setBillIds(billIds);
        }
        return budgetValidateResult;
    }
}
