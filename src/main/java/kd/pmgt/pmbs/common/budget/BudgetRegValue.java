/*
 * One line of the budget registration journal: a bill (entry) amount on a project budget entry.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;

import kd.bos.metadata.entity.operation.Operation;

/**
 * 预算注册流水
 */
public class BudgetRegValue {

    /**
     * billId is the only key field with a setter. The bill entry, project budget, budget entry and
     * amount are fixed at construction.
     */
    private Long billId;
    /**
     * 单据分录id，表头取值时为0
     */
    private final Long billEntryId;
    /**
     * This is null when no project budget field is registered or the field is empty, because
     * BudgetParam maps null to null.
     */
    private final Long proBudgetId;
    private final Long budgetEntryId;
    /**
     * Never null when built by BudgetParam, which uses zero for a missing amount.
     */
    private final BigDecimal amount;
    /**
     * These three are set only through their setters after construction, and no getters for them
     * are shown.
     */
    private String controlTarget;
    private Operation operation;
    private String budgetAction;

    public BudgetRegValue(Long billId, Long billEntryId, Long proBudgetId, Long budgetEntryId, BigDecimal amount) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.proBudgetId = proBudgetId;
        this.budgetEntryId = budgetEntryId;
        this.amount = amount;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * Changing the bill id also changes which journal line findLine and writeLines match, since
     * billid is part of that key.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public Long getProBudgetId() {
        return proBudgetId;
    }

    public Long getBudgetEntryId() {
        return budgetEntryId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setControlTarget(String controlTarget) {
        this.controlTarget = controlTarget;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public void setBudgetAction(String budgetAction) {
        this.budgetAction = budgetAction;
    }
}
