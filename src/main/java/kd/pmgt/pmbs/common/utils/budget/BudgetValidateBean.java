/*
 * One bill's budget check on one budget entry.
 */
package kd.pmgt.pmbs.common.utils.budget;

/**
 * 预算校验明细
 */
public class BudgetValidateBean {

    /**
     * 是否预算管控
     */
    private final boolean budgetCtrl;
    /**
     * 是否超出强控
     */
    private final boolean strongControl;
    /**
     * 是否超出弱控
     */
    private final boolean weakControl;
    private final String resultMsg;
    /**
     * Held as a string, the same form as the bill ids BudgetValidateResult gathers.
     */
    private final String billId;

    /**
     * Every field is final and set only here, so a bean cannot change once built; the three flags
     * are stored independently of one another.
     */
    public BudgetValidateBean(boolean budgetCtrl, boolean strongControl, boolean weakControl, String resultMsg, String billId) {
        this.budgetCtrl = budgetCtrl;
        this.strongControl = strongControl;
        this.weakControl = weakControl;
        this.resultMsg = resultMsg;
        this.billId = billId;
    }

    public boolean isBudgetCtrl() {
        return budgetCtrl;
    }

    public boolean isStrongControl() {
        return strongControl;
    }

    public boolean isWeakControl() {
        return weakControl;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getBillId() {
        return billId;
    }
}
