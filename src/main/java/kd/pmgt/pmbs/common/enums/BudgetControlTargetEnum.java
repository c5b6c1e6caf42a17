/*
 * What a control registration controls: the budget's occupancy, its usage, or both.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算管控目标
 */
public enum BudgetControlTargetEnum {
    /**
     * 预算占用
     */
    BUDGETOCCUPY("budgetoccupy"),
    /**
     * 预算使用
     */
    BUDGETUSE("budgetuse"),
    /**
     * 预算占用及使用
     */
    BUDGETOCCUPYANDUSE("budgetoccupyanduse");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取枚举（忽略大小写），无匹配时返回null
     */
    public static BudgetControlTargetEnum getEnumByValue(String value) {
        for (BudgetControlTargetEnum target : values()) {
            if (target.value.equalsIgnoreCase(value)) {
                return target;
            }
        }
        return null;
    }
}
