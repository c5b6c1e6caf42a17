/*
 * One refunded or renoted pay bill of a RefundRenoteOrCancelParam.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.util.List;

/**
 * 退款付款单信息
 */
public class RefundPayBillInfo {

    /**
     * 目标单据类型，如 cas_paybill
     */
    private String targetBillType;

    /**
     * 退款分录信息
     */
    private List<RefundEntryInfo> entryInfos;

    /**
     * Entity name of the refunded bill; the payment tests pass cas_paybill.
     */
    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    /**
     * One item per refunded entry of that bill; the setter keeps the caller's list itself, not a
     * copy.
     */
    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
