// Stand-in for the business platform (not the platform's code): the in-memory data store behind the
// service helpers. Records are kept per entity as plain maps (entries as lists of row maps), filled
// from a JSON data file; nothing is written to disk. The file format is described in README.md.
package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    /**
     * Ids are taken from this in-memory counter, which starts above one million and restarts with
     * every run, so ids given by one run mean nothing in the next. The platform generates its own
     * ids instead.
     */
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    /** One entity: display name, reference fields (entry fields as "entry.field") and records by id. */
    static class Spec {
        String displayName;
        Map<String, String> refs = new LinkedHashMap<>();
        List<String> fields = new ArrayList<>();
        List<String> mustInput = new ArrayList<>();
        Map<Object, Map<String, Object>> records = new LinkedHashMap<>();
    }

    private Map<String, Spec> specs = new LinkedHashMap<>();

    public static DataStore get() {
        return INSTANCE;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store. */
    public void reset() {
        specs = new LinkedHashMap<>();
    }

    public void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Adds the entities of a data file (see README.md) to the store. */
    @SuppressWarnings("unchecked")
    public void loadJson(String json) {
        Map<String, Object> root = (Map<String, Object>) plain(JSON.parseObject(json, Feature.OrderedField));
        for (Map.Entry<String, Object> e : root.entrySet()) {
            Spec spec = spec(e.getKey());
            List<Object> rows;
            if (e.getValue() instanceof Map) {
                Map<String, Object> def = (Map<String, Object>) e.getValue();
                if (def.get("name") != null) {
                    spec.displayName = def.get("name").toString();
                }
                if (def.get("refs") != null) {
                    ((Map<String, Object>) def.get("refs")).forEach((k, v) -> spec.refs.put(k, v.toString()));
                }
                if (def.get("fields") != null) {
                    ((List<Object>) def.get("fields")).forEach(f -> spec.fields.add(f.toString()));
                }
                if (def.get("mustinput") != null) {
                    ((List<Object>) def.get("mustinput")).forEach(f -> spec.mustInput.add(f.toString()));
                }
                rows = def.get("rows") == null ? new ArrayList<>() : (List<Object>) def.get("rows");
            } else {
                rows = (List<Object>) e.getValue();
            }
            for (Object row : rows) {
                Map<String, Object> rec = (Map<String, Object>) row;
                assignIds(rec);
                spec.records.put(rec.get("id"), rec);
            }
        }
        // bos_entitymeta: a record per entity the store has (id and number: the entity, name: its display name)
        Spec meta = spec("bos_entitymeta");
        specs.forEach((name, spec) -> {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("id", name);
            rec.put("number", name);
            rec.put("name", spec.displayName == null ? name : spec.displayName);
            meta.records.putIfAbsent(name, rec);
        });
    }

    @SuppressWarnings("unchecked")
    private static void assignIds(Map<String, Object> rec) {
        rec.putIfAbsent("id", newId());
        for (Object v : rec.values()) {
            if (v instanceof List) {
                int seq = 1;
                for (Object row : (List<Object>) v) {
                    if (row instanceof Map) {
                        ((Map<String, Object>) row).putIfAbsent("seq", Long.valueOf(seq));
                        assignIds((Map<String, Object>) row);
                    }
                    seq++;
                }
            }
        }
    }

    /** JSON values as plain Java: maps, lists, Long, BigDecimal, Boolean, Date, String. */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k.toString(), plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            return parseDate((String) v);
        }
        return v;
    }

    /** A value written as text (the example's set=), converted as the data file's values are. */
    public static Object plain(String text) {
        return plain(text.matches("-?\\d+(\\.\\d+)?|true|false") ? JSON.parse(text) : text);
    }

    public static Date parseDate(String text) {
        String t = text.trim();
        String pattern = t.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : t.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    private Spec spec(String entity) {
        return specs.computeIfAbsent(entity, k -> new Spec());
    }

    public Set<String> entities() {
        return specs.keySet();
    }

    /** The stored records of an entity, as held (for the stand-in's own use). */
    public Collection<Map<String, Object>> records(String entity) {
        Spec spec = specs.get(entity);
        return spec == null ? new ArrayList<>() : spec.records.values();
    }

    // ---------------------------------------------------------------- metadata

    /** The entity's type: its fields and entries as the records, refs and fields of the store give them. */
    @SuppressWarnings("unchecked")
    public MainEntityType type(String entity) {
        // The type is built afresh on each call from the records held at that moment and from the
        // data file's fields, refs and mustinput declarations, whereas the platform reads types
        // from designed metadata. So a field that no record holds and no declaration names is not
        // a property at all, and an entry appears only once some record has a list under its key
        // or a declared path names it.
        Spec spec = spec(entity);
        MainEntityType type = new MainEntityType(entity);
        if (spec.displayName != null) {
            type.setDisplayName(spec.displayName);
        }
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (Map<String, Object> rec : spec.records.values()) {
            for (Map.Entry<String, Object> e : rec.entrySet()) {
                if (e.getValue() instanceof List) {
                    DynamicObjectType rowType = entries.computeIfAbsent(e.getKey(), DynamicObjectType::new);
                    for (Object row : (List<Object>) e.getValue()) {
                        ((Map<String, Object>) row).keySet().forEach(k -> addField(spec, rowType, e.getKey() + "." + k, k));
                    }
                } else {
                    fields.add(e.getKey());
                }
            }
        }
        List<String> declared = new ArrayList<>(spec.fields);
        declared.addAll(spec.refs.keySet());
        declared.addAll(spec.mustInput);
        for (String f : declared) {
            int dot = f.indexOf('.');
            if (dot > 0) {
                String entry = f.substring(0, dot);
                addField(spec, entries.computeIfAbsent(entry, DynamicObjectType::new), f, f.substring(dot + 1));
            } else {
                fields.add(f);
            }
        }
        fields.removeAll(entries.keySet());
        for (String f : fields) {
            type.addProperty(new DynamicProperty(f, spec.refs.get(f), spec.mustInput.contains(f)));
        }
        entries.forEach((name, rowType) -> {
            addField(spec, rowType, name + ".id", "id");
            addField(spec, rowType, name + ".seq", "seq");
            type.addProperty(new EntryProp(name, rowType));
        });
        return type;
    }

    private static void addField(Spec spec, DynamicObjectType rowType, String path, String field) {
        rowType.addProperty(new DynamicProperty(field, spec.refs.get(path), spec.mustInput.contains(path)));
    }

    // ---------------------------------------------------------------- loading

    /** A detached copy of every record that passes the filters, header and entries, with references. */
    public DynamicObject[] load(String entity, QFilter[] filters) {
        Spec spec = spec(entity);
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        Set<String> entries = involvedEntries(type, filterProperties(filters));
        for (Map<String, Object> rec : spec.records.values()) {
            for (Map<String, Map<String, Object>> rows : rowCombinations(rec, new ArrayList<>(entries), 0)) {
                if (matches(filters, path -> resolve(type, rec, rows, path))) {
                    result.add(toObject(type, rec));
                    break;
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The referenced record of a reference field, or null when there is none. */
    public DynamicObject loadRef(String entity, Object pk) {
        Map<String, Object> rec = raw(entity, pk);
        return rec == null ? null : toObject(type(entity), rec);
    }

    /** The stored record of that id, as held, or null. */
    public Map<String, Object> raw(String entity, Object pk) {
        Spec spec = specs.get(entity);
        if (spec == null || pk == null) {
            return null;
        }
        Map<String, Object> rec = spec.records.get(pk);
        if (rec == null) {
            for (Map.Entry<Object, Map<String, Object>> e : spec.records.entrySet()) {
                if (QFilter.same(e.getKey(), pk)) {
                    return e.getValue();
                }
            }
        }
        return rec;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            if (e.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) e.getValue()) {
                    rows.add(toObject(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else {
                Object v = e.getValue();
                obj.set(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return obj;
    }

    /** Flat rows, one per header x entry row of the entries the select list or filters name, keyed by the select strings. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        Spec spec = spec(entity);
        MainEntityType type = type(entity);
        List<String[]> columns = new ArrayList<>();
        for (String s : selectFields.split(",")) {
            String col = s.trim();
            if (col.isEmpty()) {
                continue;
            }
            String[] parts = col.split("(?i)\\s+as\\s+");
            columns.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        Set<String> paths = filterProperties(filters);
        columns.forEach(c -> paths.add(c[0]));
        List<String> entries = new ArrayList<>(involvedEntries(type, paths));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.forEach(c -> rowType.addProperty(new DynamicProperty(c[1], null)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        // Rows come out in the order the records were loaded or inserted, and within a record in
        // entry-row order. A database gives no set order without an order clause, so this order is
        // not the platform's.
        for (Map<String, Object> rec : spec.records.values()) {
            for (Map<String, Map<String, Object>> rows : rowCombinations(rec, entries, 0)) {
                Function<String, Object> resolver = path -> resolve(type, rec, rows, path);
                if (matches(filters, resolver)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] c : columns) {
                        Object v = resolver.apply(c[0]);
                        row.set(c[1], v instanceof Date ? new Date(((Date) v).getTime()) : v);
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> filterProperties(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private static Set<String> involvedEntries(MainEntityType type, Set<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String entry = entryOf(type, path);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The entry a path reads from: "entry.x", or a bare field only an entry has. */
    private static String entryOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String first = dot > 0 ? path.substring(0, dot) : path;
        if (dot > 0 && type.getEntryType(first) != null) {
            return first;
        }
        if (type.getProperties().containsKey(first)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p)._collectionItemPropertyType.getProperties().containsKey(first)) {
                return p.getName();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> rowCombinations(Map<String, Object> rec, List<String> entries, int i) {
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        if (i == entries.size()) {
            result.add(new HashMap<>());
            return result;
        }
        Object list = rec.get(entries.get(i));
        List<Object> rows = list instanceof List && !((List<Object>) list).isEmpty() ? (List<Object>) list : null;
        for (Map<String, Map<String, Object>> rest : rowCombinations(rec, entries, i + 1)) {
            if (rows == null) {
                result.add(rest);
            } else {
                for (Object row : rows) {
                    Map<String, Map<String, Object>> combo = new HashMap<>(rest);
                    combo.put(entries.get(i), (Map<String, Object>) row);
                    result.add(combo);
                }
            }
        }
        return result;
    }

    /** The value of a property path on a stored record and the current rows of its entries. */
    private Object resolve(MainEntityType type, Map<String, Object> header, Map<String, Map<String, Object>> rows, String path) {
        String entity = type.getName();
        String[] segs = path.split("\\.");
        String entry = entryOf(type, path);
        Map<String, Object> cur;
        int i = 0;
        if (entry != null) {
            cur = rows.get(entry);
            if (segs[0].equals(entry)) {
                i = 1;
            }
        } else {
            cur = header;
        }
        String curEntity = entity;
        String prefix = entry == null ? "" : entry + ".";
        while (cur != null && i < segs.length) {
            Object v = cur.get(segs[i]);
            if (i == segs.length - 1) {
                return v;
            }
            String ref = spec(curEntity).refs.get(prefix + segs[i]);
            if (ref == null || v == null) {
                return null;
            }
            if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                return v;
            }
            cur = raw(ref, v);
            curEntity = ref;
            prefix = "";
            i++;
        }
        return null;
    }

    // ---------------------------------------------------------------- saving

    /** Merges each object into its stored record (fields it does not hold stay), or inserts it. */
    public void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            Map<String, Object> rec = toRaw(obj);
            Map<String, Object> stored = raw(entity, rec.get("id"));
            if (stored == null) {
                spec(entity).records.put(rec.get("id"), rec);
            } else {
                merge(stored, rec);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> stored, Map<String, Object> rec) {
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            Object old = stored.get(e.getKey());
            if (e.getValue() instanceof List && old instanceof List) {
                List<Object> merged = new ArrayList<>();
                for (Object row : (List<Object>) e.getValue()) {
                    Map<String, Object> r = (Map<String, Object>) row;
                    Map<String, Object> match = null;
                    for (Object o : (List<Object>) old) {
                        if (QFilter.same(((Map<String, Object>) o).get("id"), r.get("id"))) {
                            match = (Map<String, Object>) o;
                        }
                    }
                    if (match == null) {
                        merged.add(r);
                    } else {
                        merge(match, r);
                        merged.add(match);
                    }
                }
                stored.put(e.getKey(), merged);
            } else {
                stored.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The object as a stored record; new objects and rows get their ids (and rows their seq) here. */
    private static Map<String, Object> toRaw(DynamicObject obj) {
        Object pk = obj.getValues().get("id");
        if (pk == null || QFilter.same(pk, 0L) || "".equals(pk)) {
            obj.set("id", newId());
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("seq") == 0) {
                        row.set("seq", Long.valueOf(seq));
                    }
                    rows.add(toRaw(row));
                    seq++;
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            rec.put(e.getKey(), v);
        }
        return rec;
    }

    /** Removes the records that pass the filters; gives how many. */
    public int delete(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, filters);
        for (DynamicObject obj : found) {
            spec(entity).records.remove(findKey(entity, obj.getPkValue()));
        }
        return found.length;
    }

    private Object findKey(String entity, Object pk) {
        for (Object key : spec(entity).records.keySet()) {
            if (QFilter.same(key, pk)) {
                return key;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- transactions

    /** A deep copy of the whole store, to roll back to. */
    public Object snapshot() {
        // Transactions are imitated by copying the whole store here and later putting the copy
        // back with restore, rather than by a database transaction. A restore therefore returns
        // every entity to its state at the snapshot, whatever made the later change.
        Map<String, Spec> copy = new LinkedHashMap<>();
        specs.forEach((name, spec) -> {
            Spec s = new Spec();
            s.displayName = spec.displayName;
            s.refs = new LinkedHashMap<>(spec.refs);
            s.fields = new ArrayList<>(spec.fields);
            s.mustInput = new ArrayList<>(spec.mustInput);
            spec.records.forEach((id, rec) -> s.records.put(id, deepCopy(rec)));
            copy.put(name, s);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public void restore(Object snapshot) {
        specs = (Map<String, Spec>) snapshot;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepCopy(Map<String, Object> rec) {
        Map<String, Object> copy = new LinkedHashMap<>();
        rec.forEach((k, v) -> {
            if (v instanceof List) {
                List<Object> rows = new ArrayList<>();
                ((List<Object>) v).forEach(r -> rows.add(r instanceof Map ? deepCopy((Map<String, Object>) r) : r));
                copy.put(k, rows);
            } else {
                copy.put(k, v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        });
        return copy;
    }

    /** The records of a snapshot, by entity and id (for showing what an operation changed). */
    public static Map<String, Map<Object, Map<String, Object>>> recordsOf(Object snapshot) {
        Map<String, Map<Object, Map<String, Object>>> result = new LinkedHashMap<>();
        ((Map<?, ?>) snapshot).forEach((name, spec) -> result.put((String) name, ((Spec) spec).records));
        return result;
    }
}
