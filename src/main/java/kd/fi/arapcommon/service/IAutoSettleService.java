package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自动核销服务
 */
public interface IAutoSettleService {

    /**
     * 批量自动核销：单据分录按所记源单分录核销，并保存核销记录
     * @param bills - 待核销单据（在内存中更新）
     * @param isSaveBill - 为 true 时由服务保存单据，否则由调用方的操作保存
     */
    void batchAutoSettle(DynamicObject[] bills, boolean isSaveBill);
}
