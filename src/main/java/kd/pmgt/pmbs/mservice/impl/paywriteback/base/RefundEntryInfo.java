/*
 * One refunded pay bill entry, with the source bills it came from.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.math.BigDecimal;
import java.util.List;

/**
 * 退款分录信息
 */
public class RefundEntryInfo {

    /**
     * 付款单分录id
     */
    private Long targetEntryPk;

    /**
     * 退款金额
     */
    private BigDecimal refundAmt;

    /**
     * 来源单据信息
     */
    private List<SourceBillInfo> sourceInfos;

    /**
     * Key of the refunded pay bill entry; the refund tests fill it from the cas_paybill entry's
     * primary key.
     */
    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    /**
     * The refund tests pass a negative amount: under refund or renote -113 takes 113 off the paid
     * amount, and under their cancels the same -113 adds it back.
     */
    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }

    /**
     * A list, so one refunded entry can name several source bills; the tests pass one.
     */
    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
}
