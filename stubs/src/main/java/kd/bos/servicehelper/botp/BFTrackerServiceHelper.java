/*
 * Stand-in for the host platform API (not the platform itself): links between bills, read from the
 * stored bills' header fields sourcebilltype and sourcebillid.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /**
     * The bills pushed down from the given bills: entity name to ids.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String target : MemoryStore.entities()) {
            QFilter filter = new QFilter("sourcebilltype", "=", entity).and("sourcebillid", "in", ids);
            List<DynamicObject> bills = MemoryStore.select(target, new QFilter[]{filter});
            for (DynamicObject bill : bills) {
                targets.computeIfAbsent(target, key -> new HashSet<>()).add((Long) bill.getPkValue());
            }
        }
        return targets;
    }

    /**
     * The bills the given bills were pushed down from: entity name to ids.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Long id : Arrays.asList(ids)) {
            DynamicObject bill = MemoryStore.load(entity, id);
            if (bill != null && StringUtils.isNotBlank(bill.getString("sourcebilltype"))) {
                sources.computeIfAbsent(bill.getString("sourcebilltype"), key -> new HashSet<>()).add(bill.getLong("sourcebillid"));
            }
        }
        return sources;
    }
}
