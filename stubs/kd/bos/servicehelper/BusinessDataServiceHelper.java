// Stand-in for the business platform (not the platform's code): loads whole records (header,
// entries, references) from the stand-in's store as detached, editable copies. The select list is
// not needed for that: every field is loaded.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.get().load(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, String entity, String selectFields) {
        return load(entity, selectFields, new QFilter("id", "in", pks).toArray());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = DataStore.get().load(entity, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** A new, unsaved record of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.get().type(entity));
    }
}
