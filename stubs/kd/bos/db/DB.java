// Stand-in for the business platform (not the platform's code).
package kd.bos.db;

import kd.bos.stub.DataStore;

public class DB {
    /** A new id, unique in the process. */
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
