/*
 * Stand-in for the host platform API (not the platform itself): stores copies of records, giving
 * new records and rows an id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MemoryStore.save(record);
        }
        return records;
    }

    public static void update(DynamicObject record) {
        MemoryStore.save(record);
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
