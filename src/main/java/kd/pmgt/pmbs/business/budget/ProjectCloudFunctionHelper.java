/*
 * Evaluates a control registration's start condition against a bill. The condition is a JSON array
 * [{"field": "billstatus", "value": "C"}, ...] whose items all must hold; a field's value compares as
 * text, a reference by its primary key, and the field GetSrcEntityNumber() stands for the entity
 * number of the bill's source bill (blank when there is none).
 */
package kd.pmgt.pmbs.business.budget;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 预算注册启动条件计算
 */
public class ProjectCloudFunctionHelper {

    private static final String SRC_ENTITY_NUMBER = "GetSrcEntityNumber()";

    public Boolean checkFunctionCondition(String formulaJson, DynamicObject bill) {
        for (Object item : JSON.parseArray(formulaJson)) {
            JSONObject condition = (JSONObject) item;
            String field = condition.getString("field");
            Object value = SRC_ENTITY_NUMBER.equals(field) ? getSrcEntityNumber(bill) : bill.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (!Objects.toString(value, "").equals(Objects.toString(condition.get("value"), ""))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取源单实体标识
     */
    private String getSrcEntityNumber(DynamicObject bill) {
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(bill.getDataEntityType().getName(),
                new Long[]{(Long) bill.getPkValue()});
        return sourceBills.isEmpty() ? "" : sourceBills.keySet().iterator().next();
    }
}
