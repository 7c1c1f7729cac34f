// Stand-in for the business platform (not the platform's code): a data entity (a bill, a base-data
// record, an entry row or a query row). Reference fields hold the referenced pk until first read,
// then the referenced record as loaded from the stand-in's store. Getters give the platform's
// defaults for unset values; dotted paths navigate references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as held, keyed by field name (for the stand-in's store). */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        if (pk instanceof DynamicObject) {
            return ((DynamicObject) pk).getPkValue();
        }
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperties().containsKey(name));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            String ref = type == null ? null : type.getRefEntity(name);
            if (ref != null && v != null && !(v instanceof DynamicObject)) {
                DynamicObject loaded = DataStore.get().loadRef(ref, v);
                if (loaded != null) {
                    values.put(name, loaded);
                }
                return loaded;
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object h = get(head);
            if (h instanceof DynamicObject) {
                return ((DynamicObject) h).get(rest);
            }
            if ("id".equals(rest)) {
                return values.get(head);
            }
            return null;
        }
        if (type != null && type.getEntryType(name) != null) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return containsProperty(name) ? "" : null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        Object v = raw(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = raw(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim());
        }
        return BigDecimal.ZERO;
    }

    public boolean getBoolean(String name) {
        Object v = raw(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = raw(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return DataStore.parseDate((String) v);
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType rowType = type == null ? null : type.getEntryType(name);
        if (rowType == null) {
            return null;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        values.put(name, rows);
        return rows;
    }

    /** A value for a typed getter: a reference keeps its pk, a dotted path is navigated. */
    private Object raw(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        return name.indexOf('.') > 0 ? get(name) : null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
