// Stand-in for the business platform (not the platform's code): flat query rows from the
// stand-in's store, one per header x entry row, keyed by the select strings as written.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return DataStore.get().query(entity, selectFields, filters);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    /** The query rows as a data set, ordered by the given column (ascending). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(query(entity, selectFields, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String col = orderBy.trim().split("\\s+")[0];
            rows.sort(Comparator.comparing(r -> r.getBigDecimal(col)));
        }
        return new DataSet(rows);
    }
}
