/*
 * The refund and renote path's parameter, filled by fastjson from the host's map.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.util.List;

/**
 * 退款、红冲及其撤销的反写参数
 */
public class RefundRenoteOrCancelParam {

    /**
     * 退款付款单信息
     */
    private List<RefundPayBillInfo> refundPayInfos;

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
