/*
 * Bill status values.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /**
     * 已审核
     */
    CHECKED("C");

    /**
     * The code kept in a bill's status field; the budget and payment tests use "C" for an audited
     * bill.
     */
    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
