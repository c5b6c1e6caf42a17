/*
 * Stand-in for the host platform's database (not the platform itself): one in-memory store of
 * records keyed by entity name and id. It keeps copies: a stored reference is kept as an id-only
 * record of its type, and every load gives a fresh copy whose references are loaded in turn, so
 * changing a loaded record changes nothing stored.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final AtomicLong ids = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    /**
     * Stores a copy of the record, giving it and its new rows an id first.
     */
    public static synchronized void save(DynamicObject record) {
        giveIds(record);
        String entity = record.getDataEntityType().getName();
        tables.computeIfAbsent(entity, key -> new LinkedHashMap<>())
                .put(toId(record.getPkValue()), copy(record, MemoryStore::shell));
    }

    /**
     * A fresh copy of the stored record, or null.
     */
    public static synchronized DynamicObject load(String entity, Object pk) {
        return load(entity, pk, new HashSet<>());
    }

    /**
     * Fresh copies of the entity's records that pass every filter.
     */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Long id : tables.getOrDefault(entity, new LinkedHashMap<>()).keySet()) {
            DynamicObject record = load(entity, id);
            boolean passes = true;
            for (QFilter filter : filters) {
                passes &= filter.matches(record, null, false);
            }
            if (passes) {
                result.add(record);
            }
        }
        return result;
    }

    public static synchronized Set<String> entities() {
        return new HashSet<>(tables.keySet());
    }

    /**
     * The whole store as it is now, for a transaction to restore.
     */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, records) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            records.forEach((id, record) -> table.put(id, copy(record, MemoryStore::shell)));
            copy.put(entity, table);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * Seeding member: empties the store.
     */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private static DynamicObject load(String entity, Object pk, Set<String> path) {
        DynamicObject stored = pk == null ? null : tables.getOrDefault(entity, new LinkedHashMap<>()).get(toId(pk));
        String key = entity + "#" + pk;
        if (stored == null || !path.add(key)) {
            return null;
        }
        DynamicObject record = copy(stored, ref -> {
            DynamicObject loaded = load(ref.getDynamicObjectType().getName(), ref.getPkValue(), path);
            return loaded != null ? loaded : shell(ref);
        });
        path.remove(key);
        return record;
    }

    private static DynamicObject copy(DynamicObject source, Function<DynamicObject, DynamicObject> reference) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (String name : source.fieldNames()) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, reference));
                }
            } else if (value instanceof DynamicObject) {
                target.set(name, reference.apply((DynamicObject) value));
            } else {
                target.set(name, value);
            }
        }
        return target;
    }

    private static DynamicObject shell(DynamicObject reference) {
        DynamicObject shell = new DynamicObject(reference.getDynamicObjectType());
        shell.set("id", reference.getPkValue());
        return shell;
    }

    private static void giveIds(DynamicObject record) {
        if (record.getPkValue() == null || toId(record.getPkValue()) == 0L) {
            record.set("id", ids.incrementAndGet());
        }
        for (String name : record.fieldNames()) {
            if (record.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) record.get(name)) {
                    giveIds(row);
                }
            }
        }
    }

    private static Long toId(Object pk) {
        return ((Number) pk).longValue();
    }
}
