/*
 * Loads records as arrays, by filters or by primary keys.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具类
 */
public class QueryDataServiceUtils {

    /**
     * 按过滤条件加载单据
     */
    public static DynamicObject[] loadDyn(String entity, String fields, QFilter[] filters) {
        // Passes the entity name, field list and filters unchanged to
        // BusinessDataServiceHelper.load and returns its array.
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    /**
     * 按主键加载完整单据
     */
    public static DynamicObject[] loadDyn(Object[] pks, DynamicObjectType type) {
        // Delegates unchanged to the platform's load by keys; the given type decides which
        // properties the loaded records carry.
        return BusinessDataServiceHelper.load(pks, type);
    }
}
