/*
 * Keeps a process-wide set of lock keys built from entity, operation and record id, so the same
 * operation on the same record cannot run twice at once within this JVM. addCtrlInTX registers a
 * callback that releases its keys when the transaction ends.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.stub.OperationEngine;

/**
 * 并发控制：进程内的事务锁
 */
public class ConcurrencyCtrlUtil {
    /** 已持有的锁：实体#操作#id */
    private static final Set<String> LOCKS = new HashSet<>();

    /**
     * 按实体、操作和 id 加锁，事务结束（提交或回滚）时释放；任一 id 已被锁定则拒绝，不加任何锁。
     * 最后一个参数的含义未知，不使用。
     */
    public static synchronized void addCtrlInTX(String entity, String opKey, Set<Long> ids, boolean flag) {
        List<String> keys = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // Example: entity "ap_finapbill", opKey "settle" and id 5 give
            // "ap_finapbill#settle#5"; another opKey on the same id does not conflict.
            String key = entity + "#" + opKey + "#" + id;
            if (LOCKS.contains(key)) {
                throw new KDBizException(ResManager.loadKDString("数据（%1$s，id：%2$s）正在被其他操作处理，请稍后再试。",
                        "ConcurrencyCtrlUtil_0", "fi-arapcommon", entity, id));
            }
            keys.add(key);
        }
        LOCKS.addAll(keys);
        // The callback calls the synchronized release, so removal is guarded by the same class
        // lock as adding.
        OperationEngine.onTransactionEnd(() -> release(keys));
    }

    private static synchronized void release(List<String> keys) {
        LOCKS.removeAll(keys);
    }
}
