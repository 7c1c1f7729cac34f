// Stand-in for the business platform (not the platform's code): the distributed-transaction
// service. A registration is recorded as a record of the entity "kdtx_registration" in the
// stand-in's store, so it is rolled back with the transaction it was made in and a run shows it
// among the records it added.
package kd.bos.kdtx.sdk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

public class DtxService {
    public static final String ENTITY = "kdtx_registration";

    /** Begins a transaction for the business entity and ids and registers the named service with its parameters. */
    public static void beginAndRegister(String bizEntity, String cloudId, String appId, String serviceName, CommonParam param,
            List<Object> businessIds) {
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        reg.set("bizentity", bizEntity);
        reg.set("service", cloudId + "." + appId + "." + serviceName);
        reg.set("businessids", SerializationUtils.toJsonString(businessIds));
        reg.set("param", SerializationUtils.toJsonString(param));
        DataStore.get().save(new DynamicObject[] {reg});
    }
}
