/*
 * Stand-in for the host platform API (not the platform itself): queries flat rows keyed by the
 * names asked ("entry.e_actamt"). Naming an entry's fields gives one row per entry row that passes
 * the filters on that entry; a reference reads as its primary key.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Flattens MemoryStore records into rows keyed by the names asked. Only the last named entry
 * splits a record into rows; a path that reads no value gives null.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, Object pk) {
        return pk != null && MemoryStore.load(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        String[] names = fields.split(",");
        for (DynamicObject record : MemoryStore.select(entity, filters)) {
            String entry = null;
            for (String name : names) {
                int dot = name.trim().indexOf('.');
                if (dot > 0 && record.get(name.trim().substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = name.trim().substring(0, dot + 1);
                }
            }
            if (entry == null) {
                result.add(flat(rowType, names, record, null, null));
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection(entry.substring(0, entry.length() - 1))) {
                boolean passes = true;
                for (QFilter filter : filters) {
                    passes &= filter.matches(row, entry, true);
                }
                if (passes) {
                    result.add(flat(rowType, names, record, row, entry));
                }
            }
        }
        return result;
    }

    private static DynamicObject flat(DynamicObjectType rowType, String[] names, DynamicObject record, DynamicObject row, String entry) {
        DynamicObject flat = new DynamicObject(rowType);
        for (String name : names) {
            name = name.trim();
            List<Object> values = row != null && name.startsWith(entry)
                    ? QFilter.values(row, name.substring(entry.length())) : QFilter.values(record, name);
            flat.set(name, values.isEmpty() ? null : values.get(0));
        }
        return flat;
    }
}
