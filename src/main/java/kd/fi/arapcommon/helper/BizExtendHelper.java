/*
 * Extension hooks with no behaviour of their own: filtering leaves the list unchanged, and the
 * before-add-error hook always lets the error be added.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务扩展点：未注册扩展时保持标准逻辑
 */
public class BizExtendHelper {
    /** 过滤可调整差异的应付单；无扩展时列表保持原样 */
    public static void filterAdjustDiffFinAp(DynamicObject[] finApBills, List<DynamicObject> canAdjustDiffBills) {
    }

    /** 添加校验错误前的扩展；无扩展时返回 true（照常添加） */
    public static boolean invokeBeforeAddError(Class<?> validatorClass, String errorMsg, String errorCode, DynamicObject dataEntity) {
        return true;
    }
}
