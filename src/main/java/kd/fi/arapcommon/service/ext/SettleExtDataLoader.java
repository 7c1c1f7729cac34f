/*
 * Reads, for one bill entity, which bill field maps to which settlement record field from ENTITY.
 * Each configured row becomes a SettleRecordExtDataListKeyVO pair, in the order the query returns
 * them.
 */
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录扩展字段：读取 arap_settlerecordext 中按单据标识配置的字段，未配置时为空表
 */
public class SettleExtDataLoader {
    public static final String ENTITY = "arap_settlerecordext";

    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String billEntity) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>(8);
        // A bill entity with no configuration rows yields an empty list, never null.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "billkey,recordkey", new QFilter("billentity", "=", billEntity).toArray())) {
            keys.add(new SettleRecordExtDataListKeyVO(row.getString("billkey"), row.getString("recordkey")));
        }
        return keys;
    }
}
