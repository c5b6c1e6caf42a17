/*
 * The kinds of bill field a budget field registration names, each with its category.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

import java.util.ArrayList;
import java.util.List;

/**
 * 预算注册单据字段类型
 */
public enum BillFieldTypeEnum {
    /**
     * 项目预算
     */
    PROBUDGET("probudget", "field"),
    /**
     * 预算分录
     */
    BUDGETENTRY("budgetentry", "field"),
    /**
     * 金额
     */
    AMOUNT("amount", "field");

    private final String number;
    private final String type;

    BillFieldTypeEnum(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按类别取枚举，保持定义顺序
     */
    public static List<BillFieldTypeEnum> getEnumsByType(String type) {
        List<BillFieldTypeEnum> result = new ArrayList<>();
        for (BillFieldTypeEnum fieldType : values()) {
            if (fieldType.type.equals(type)) {
                result.add(fieldType);
            }
        }
        return result;
    }
}
