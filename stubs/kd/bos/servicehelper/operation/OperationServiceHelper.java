// Stand-in for the business platform (not the platform's code): runs an operation through the
// stand-in's operation engine with the plug-ins and validators bound to it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationEngine;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        return OperationEngine.execute(entityNumber, operateKey, pks, option);
    }
}
