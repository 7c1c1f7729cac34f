// Stand-in for the business platform (not the platform's code): deletes records from the
// stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.get().delete(entity, filters);
    }
}
