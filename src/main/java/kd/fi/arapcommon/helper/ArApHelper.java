/*
 * Reads the payables settlement setting for an organisation from its AP parameter record, and
 * returns 0 when the organisation has no record.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApHelper {
    /** 组织的应付结算参数 ap_settleparam：1 按付款计划控制锁定与结算，0 按明细控制 */
    public static int getApSettleParam(Long orgId) {
        DynamicObject param = SystemParameterHelper.getAppParameter(false, orgId);
        return param == null ? 0 : param.getInt("ap_settleparam");
    }
}
