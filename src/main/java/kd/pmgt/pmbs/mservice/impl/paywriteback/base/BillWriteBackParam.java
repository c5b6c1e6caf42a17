/*
 * One write-back request of the batch path: the cashier's operation and the target bill it acts
 * on, with the source bill that bill came from.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据反写参数
 */
public class BillWriteBackParam {

    /**
     * 操作编码
     */
    private String operate;

    /**
     * 目标单据信息
     */
    private BillInfo bill;

    /**
     * The operation value as a string; BillWriteBackOperateEnum.getByValue turns it into a
     * constant and gives null for text it does not know.
     */
    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public BillInfo getBill() {
        return bill;
    }

    /**
     * Keeps the BillInfo by reference, so changes made later through the caller's chain show
     * through here.
     */
    public void setBill(BillInfo bill) {
        this.bill = bill;
    }

    /**
     * 目标单据信息，设置方法可链式调用
     */
    public static class BillInfo {

        private Long billId;
        private String billNo;
        /**
         * The source fields name the bill the target came from, as a pay bill names its payment
         * request through sourcebilltype and sourcebillid.
         */
        private Long sourceBillId;
        private String sourceBillType;
        private String sourceBillNumber;
        private Date bizDate;
        private Long currencypk;
        /**
         * The target record itself, held by reference; nothing ties it to billId, so a caller
         * setting one should set the other.
         */
        private DynamicObject targetBill;
        /**
         * A BigDecimal, so compare it with compareTo: equals also weighs scale and holds 500 and
         * 500.00 unequal.
         */
        private BigDecimal amount;

        public Long getBillId() {
            return billId;
        }

        /**
         * Each setter returns this, so a BillInfo fills in one chain, e.g. new
         * BillInfo().setBillId(id).setSourceBillId(src).setAmount(amt).
         */
        public BillInfo setBillId(Long billId) {
            this.billId = billId;
            return this;
        }

        public BillInfo setBillNo(String billNo) {
            this.billNo = billNo;
            return this;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public BillInfo setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
            return this;
        }

        public String getSourceBillType() {
            return sourceBillType;
        }

        public BillInfo setSourceBillType(String sourceBillType) {
            this.sourceBillType = sourceBillType;
            return this;
        }

        public BillInfo setSourceBillNumber(String sourceBillNumber) {
            this.sourceBillNumber = sourceBillNumber;
            return this;
        }

        public BillInfo setBizDate(Date bizDate) {
            this.bizDate = bizDate;
            return this;
        }

        public BillInfo setCurrencypk(Long currencypk) {
            this.currencypk = currencypk;
            return this;
        }

        public DynamicObject getTargetBill() {
            return targetBill;
        }

        public BillInfo setTargetBill(DynamicObject targetBill) {
            this.targetBill = targetBill;
            return this;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BillInfo setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }
    }
}
