/*
 * Stand-in for the host platform API (not the platform itself): entity types and each entity's
 * operations, as the host registers them.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, Object>>> operations = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String name) {
        return types.computeIfAbsent(name, DynamicObjectType::new);
    }

    /**
     * Each operation as a map: "key" and "name" (a LinkedHashMap of language to text).
     */
    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        return operations.getOrDefault(name, new ArrayList<>());
    }

    /**
     * Seeding member: the host's metadata of an entity, its display name and operations.
     */
    public static void register(String name, String displayName, List<Map<String, Object>> entityOperations) {
        getDataEntityType(name).getDisplayName().setItem("zh_CN", displayName);
        operations.put(name, entityOperations);
    }
}
