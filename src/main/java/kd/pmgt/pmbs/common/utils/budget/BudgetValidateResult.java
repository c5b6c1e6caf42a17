/*
 * The result of a budget validation handed back to the calling module.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Set;

/**
 * 预算校验结果
 */
public class BudgetValidateResult {

    /**
     * 是否超出强控
     */
    private boolean outOfControl;
    /**
     * 是否超出弱控提醒
     */
    private boolean outOfRemind;
    /**
     * In the budget tests each line of this message ends in \r\n.
     */
    private String msg;
    /**
     * 提示信息对应的单据id
     */
    private Set<String> billIds;

    /**
     * A plain mutable bean: the flags start false, and msg and billIds start null until a setter
     * runs.
     */
    public boolean isOutOfControl() {
        return outOfControl;
    }

    public void setOutOfControl(boolean outOfControl) {
        this.outOfControl = outOfControl;
    }

    public boolean isOutOfRemind() {
        return outOfRemind;
    }

    public void setOutOfRemind(boolean outOfRemind) {
        this.outOfRemind = outOfRemind;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Set<String> getBillIds() {
        return billIds;
    }

    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show through here.
     */
    public void setBillIds(Set<String> billIds) {
        this.billIds = billIds;
    }
}
