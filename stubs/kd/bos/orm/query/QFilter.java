// Stand-in for the business platform (not the platform's code): a query condition. and/or add to
// the receiver and return it; a chain is read left to right. Numbers compare by value, references by
// pk, and an unset field counts as its type's empty value.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a.or(b);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSerializedString());
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** Adds every property path this filter reads. */
    public void collectProperties(Set<String> paths) {
        paths.add(property);
        nests.forEach(n -> ((QFilter) n[1]).collectProperties(paths));
    }

    /** Whether a record passes, given how to read a property path on it. */
    public boolean test(Function<String, Object> resolver) {
        // The record is matched here in memory, by reading each property path through the
        // resolver; the platform does not evaluate a QFilter itself but turns it into a database
        // query.
        boolean result = compare(resolver.apply(property));
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "is null":
                return left == null || "".equals(left) || same(left, 0L);
            case "is not null":
                return !(left == null || "".equals(left) || same(left, 0L));
            case "like":
                return left != null && left.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                int c = order(left, value);
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("QFilter operator not supported: " + cp);
                }
        }
    }

    private boolean in(Object left) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            items = Arrays.stream((long[]) value).boxed().toList();
        } else {
            items = Arrays.asList(value);
        }
        for (Object item : items) {
            if (same(left, item)) {
                return true;
            }
        }
        return false;
    }

    /** Equality as the store compares: numbers by value, references by pk, unset as empty. */
    public static boolean same(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return "".equals(other) || Boolean.FALSE.equals(other) || (other instanceof Number && new BigDecimal(other.toString()).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = number(a == null ? 0L : a);
        BigDecimal y = number(b == null ? 0L : b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static Object unwrap(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        Date d = v == null ? null : DataStore.parseDate(v.toString());
        return d == null ? Long.MIN_VALUE : d.getTime();
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
