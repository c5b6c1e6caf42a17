/*
 * A bill's budget request: its matched control registration, and the registration values read
 * once from the bill through the field registrations' field keys. When the amount's key names an
 * entry ("entryentity.amount"), each row of that entry gives one value, its other fields read from
 * the same row where their key names that entry and from the header otherwise; else the header
 * gives one value. A reference field gives its primary key.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.operation.Operation;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

/**
 * 预算请求参数
 */
public class BudgetParam extends CommonBudgetParam {

    /**
     * 匹配到的控制单据注册
     */
    public DynamicObject regBillInfo;

    private final List<BudgetRegValue> budgetRegValues = new ArrayList<>();

    public BudgetParam(DynamicObject regBillInfo, DynamicObject[] bgControlBizRegArray, DynamicObject bill,
                       Operation operation, String budgetAction) {
        this.regBillInfo = regBillInfo;
        this.bill = bill;
        this.operation = operation;
        this.budgetAction = budgetAction;
        // 字段类型：单据字段标识
        Map<String, String> fieldKeys = new HashMap<>();
        for (DynamicObject bizReg : bgControlBizRegArray) {
            fieldKeys.put(bizReg.getString("type"), bizReg.getString("fieldkey"));
        }
        String amountKey = fieldKeys.getOrDefault(BillFieldTypeEnum.AMOUNT.getNumber(), "");
        int dot = amountKey.indexOf('.');
        if (dot < 0) {
            budgetRegValues.add(readRegValue(fieldKeys, null, ""));
        } else {
            String entry = amountKey.substring(0, dot);
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                budgetRegValues.add(readRegValue(fieldKeys, row, entry + "."));
            }
        }
    }

    public CommonBudgetParam getCommonBudgetUpdateParam() {
        return this;
    }

    public List<BudgetRegValue> getBudgetRegValues() {
        return budgetRegValues;
    }

    private BudgetRegValue readRegValue(Map<String, String> fieldKeys, DynamicObject row, String entryPrefix) {
        Object proBudget = readField(fieldKeys.get(BillFieldTypeEnum.PROBUDGET.getNumber()), row, entryPrefix);
        Object budgetEntry = readField(fieldKeys.get(BillFieldTypeEnum.BUDGETENTRY.getNumber()), row, entryPrefix);
        Object amount = readField(fieldKeys.get(BillFieldTypeEnum.AMOUNT.getNumber()), row, entryPrefix);
        return new BudgetRegValue((Long) bill.getPkValue(), row == null ? 0L : (Long) row.getPkValue(),
                toLong(proBudget), toLong(budgetEntry), amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()));
    }

    private Object readField(String fieldKey, DynamicObject row, String entryPrefix) {
        if (fieldKey == null) {
            return null;
        }
        Object value = row != null && fieldKey.startsWith(entryPrefix)
                ? row.get(fieldKey.substring(entryPrefix.length())) : bill.get(fieldKey);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
