/*
 * Logs the call, then starts a distributed transaction for the given entity and business ids and
 * registers one service with its parameters.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.DtxService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 最终一致性分布式事务：开启事务并注册服务，随业务单据的事务提交或回滚
 */
public class ECServiceHelper {
    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /** 为业务实体及其单据开启事务，注册云、应用下的服务及参数（busInfo、bizKey 未使用时传空） */
    public static void beginAndRegisterWithBusInfo(String bizEntity, Object busInfo, String cloudId, String appId, String serviceName,
            CommonParam param, String bizKey, List<Object> businessIds) {
        logger.info("ECServiceHelper register " + serviceName + " for " + bizEntity + " " + businessIds);
        // busInfo and bizKey belong to the signature only; they are neither logged nor passed to
        // DtxService.
        DtxService.beginAndRegister(bizEntity, cloudId, appId, serviceName, param, businessIds);
    }
}
