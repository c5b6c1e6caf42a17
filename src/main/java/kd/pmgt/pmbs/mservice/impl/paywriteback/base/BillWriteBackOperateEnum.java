/*
 * The cashier operations a write-back handles, each by its operation value.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

/**
 * 单据反写操作
 */
public enum BillWriteBackOperateEnum {
    /**
     * Each value is its constant's name in lower case, so getByValue("pay") gives PAY.
     */
    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    PAY("pay"),
    CANCELPAY("cancelpay"),
    CHARGEBACK("chargeback"),
    DELETE("delete"),
    RECEIVE("receive"),
    CANCELRECEIVE("cancelreceive"),
    REFUND("refund"),
    RENOTE("renote"),
    CANCELREFUND("cancelrefund"),
    CANCELRENOTE("cancelrenote"),
    /**
     * The constants from here on end in validate; those the payment tests run check amounts and
     * write nothing.
     */
    SAVEVALIDATE("savevalidate"),
    SUBMITVALIDATE("submitvalidate"),
    PAYVALIDATE("payvalidate"),
    CANCELPAYVALIDATE("cancelpayvalidate"),
    RECEIVEVALIDATE("receivevalidate"),
    CANCELRECEIVEVALIDATE("cancelreceivevalidate"),
    REFUNDVALIDATE("refundvalidate"),
    RENOTEVALIDATE("renotevalidate"),
    CANCELREFUNDVALIDATE("cancelrefundvalidate"),
    CANCELRENOTEVALIDATE("cancelrenotevalidate");

    private final String value;

    BillWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按操作值取枚举，无匹配时返回null
     */
    public static BillWriteBackOperateEnum getByValue(String value) {
        // Scans values() in declaration order with an exact, case-sensitive match, unlike
        // BudgetControlTargetEnum.getEnumByValue, so "PAY" finds nothing.
        for (BillWriteBackOperateEnum operate : values()) {
            if (operate.value.equals(value)) {
                return operate;
            }
        }
        // Unknown text and null both end here, since equals(null) is false; callers must handle
        // the null.
        return null;
    }
}
