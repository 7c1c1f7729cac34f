/*
 * Holds operation locks as entity/bill/operation strings in one static set guarded by the class
 * monitor. requireMutex and batchRelease must be paired with the same entity, ids and operation
 * key.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * 互斥锁：按实体、单据id和操作加锁，锁保存在进程内
 */
public class MutexLockHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    /** 对全部单据加锁；任一单据已被锁定时不加锁，抛出给定信息 */
    public static synchronized void requireMutex(String entity, Set<Long> billIds, String opKey, String failMessage) {
        // All ids are checked before any is added, so a failure leaves no partial locks.
        for (Long billId : billIds) {
            if (LOCKS.contains(key(entity, billId, opKey))) {
                throw new KDBizException(failMessage);
            }
        }
        for (Long billId : billIds) {
            LOCKS.add(key(entity, billId, opKey));
        }
    }

    /** 释放全部单据的锁 */
    public static synchronized void batchRelease(String entity, Set<Long> billIds, String opKey) {
        for (Long billId : billIds) {
            // Removing a key that was never added has no effect.
            LOCKS.remove(key(entity, billId, opKey));
        }
    }

    private static String key(String entity, Long billId, String opKey) {
        return entity + "/" + billId + "/" + opKey;
    }
}
