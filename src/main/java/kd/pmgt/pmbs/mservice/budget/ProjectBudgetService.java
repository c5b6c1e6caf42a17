/*
 * The project budget service other modules call for their bills.
 */
package kd.pmgt.pmbs.mservice.budget;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目预算服务
 */
public interface ProjectBudgetService {

    /**
     * 批量校验预算
     */
    Object batchValidateBudget(List<DynamicObject> bills, String operation);

    /**
     * 校验预算
     */
    Object validateBudget(DynamicObject bill, String operation);

    /**
     * 增减预算
     */
    Object updateBudget(DynamicObject bill, String operation);

    /**
     * 批量增减预算
     */
    Object updateBudgetBatch(List<DynamicObject> bills, String operation);

    /**
     * 退回预算
     */
    Object returnBudget(DynamicObject bill, Long projectId, Long proBudgetId, Long entryId, BigDecimal amount, Date period);

    /**
     * 传递预算
     */
    Object transmissionBudget(DynamicObject curBill, String budgetAction, Long sourceBillId, Long projectId, Long proBudgetId,
                              Map<Long, BigDecimal> entryAmt, Long sourceEntryId, BigDecimal billAmt, Boolean isCancel);
}
