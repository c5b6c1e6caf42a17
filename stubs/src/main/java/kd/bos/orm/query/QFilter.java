/*
 * Stand-in for the host platform API (not the platform itself): a filter of conditions that all
 * must hold. Compare operators "=", "!=", "in" and "not in"; "id" is the primary key; "a.b" reads
 * field b of the rows of entry a (any row may match) or of reference a; a reference compares by its
 * primary key and numbers compare by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    /**
     * Stand-in only: whether the record passes the conditions on properties under the prefix (read
     * without it) when inside, or the other conditions when not; a null prefix takes all.
     */
    public boolean matches(DynamicObject record, String prefix, boolean inside) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            boolean under = prefix != null && property.startsWith(prefix);
            if (under != inside) {
                continue;
            }
            String path = inside ? property.substring(prefix.length()) : property;
            boolean holds = false;
            for (Object value : values(record, path)) {
                holds |= holds(value, (String) condition[1], condition[2]);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stand-in only: the values a property path reads, one per entry row it passes through; a
     * reference reads as its primary key.
     */
    public static List<Object> values(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        Object value = record.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return Collections.singletonList(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        List<Object> result = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                result.addAll(values(row, path.substring(dot + 1)));
            }
        } else if (value instanceof DynamicObject) {
            result.addAll(values((DynamicObject) value, path.substring(dot + 1)));
        }
        return result;
    }

    private static boolean holds(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
                return !same(actual, expected);
            case "in":
                return anyOf(actual, expected);
            case "not in":
                return !anyOf(actual, expected);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static boolean anyOf(Object actual, Object expected) {
        Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Collections.singletonList(expected);
        return options.stream().anyMatch(option -> same(actual, option));
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
