// Stand-in for the business platform (not the platform's code): entity types derived from the
// stand-in's store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.DataStore;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.get().type(entityNumber);
    }
}
