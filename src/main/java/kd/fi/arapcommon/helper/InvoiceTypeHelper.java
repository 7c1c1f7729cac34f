/*
 * Builds a map from number to id covering all invoice types, queried without a filter on every
 * call.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票类型基础资料（bd_invoicetype）
 */
public class InvoiceTypeHelper {
    public static final String ENTITY = "bd_invoicetype";

    /** 编码 → 主键，可修改 */
    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> pkMap = new HashMap<>(16);
        for (DynamicObject type : QueryServiceHelper.query(ENTITY, "id, number", null)) {
            // A fresh map is built per call, so callers may change it; if two types share a
            // number, the later row overwrites the earlier one.
            pkMap.put(type.getString("number"), type.getLong("id"));
        }
        return pkMap;
    }
}
