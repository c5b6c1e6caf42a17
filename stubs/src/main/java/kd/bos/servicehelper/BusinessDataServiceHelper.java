/*
 * Stand-in for the host platform API (not the platform itself): loads records from the in-memory
 * store. Every load gives fresh copies; no match gives null or nothing.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Serves records from MemoryStore as fresh copies: the fields argument is ignored, so whole
 * records come back, and loading by ids drops the ids that find no record.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> records = MemoryStore.select(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : MemoryStore.select(entity, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryStore.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> MemoryStore.load(type.getName(), pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
