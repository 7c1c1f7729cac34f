/*
 * Checks whether an organisation can close its accounts. getAllValidateInfos scans the financial
 * and estimated bills dated up to the close date and collects one failure map per failing bill.
 * bindFailedInfoToEntityEntry copies those maps into the close record's entry rows. The public key
 * constants tie the two methods together.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关账检查：关账日期之前组织未审批的单据、已审批但现购未结算的单据
 */
public class CloseAccountHelper {
    /**
     * Map keys shared by the method that builds failure records and the one that reads them.
     */
    public static final String ENTITY = "entity";
    public static final String BILL_NAME = "billname";
    public static final String BILL_ID = "billid";
    public static final String BILL_NO = "billno";
    public static final String REASON = "reason";

    /** 未通过的检查，每张单据一条；为空表示可以关账 */
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, Long orgId, Date closeDate, Date currentDate) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // Each pair is an entity key and its display name; AR and AP each check two bill types.
        String[][] bills = isAr
                ? new String[][]{{"ar_finarbill", ResManager.loadKDString("财务应收单", "CloseAccountHelper_0", "fi-arapcommon")},
                                 {"ar_busbill", ResManager.loadKDString("暂估应收单", "CloseAccountHelper_1", "fi-arapcommon")}}
                : new String[][]{{"ap_finapbill", ResManager.loadKDString("财务应付单", "CloseAccountHelper_2", "fi-arapcommon")},
                                 {"ap_busbill", ResManager.loadKDString("暂估应付单", "CloseAccountHelper_3", "fi-arapcommon")}};
        for (String[] bill : bills) {
            QFilter filter = new QFilter("org", "=", orgId);
            // The close date is inclusive; bills dated after it are ignored.
            filter.and("bizdate", "<=", closeDate);
            for (DynamicObject row : QueryServiceHelper.query(bill[0], "id,billno,billstatus,iscashpurchase,unsettleamount", filter.toArray())) {
                String reason = null;
                // Status C counts as approved. Any other status fails first, so each bill yields
                // at most one reason.
                if (!"C".equals(row.getString("billstatus"))) {
                    reason = ResManager.loadKDString("未审批", "CloseAccountHelper_4", "fi-arapcommon");
                } else if (row.getBoolean("iscashpurchase") && row.getBigDecimal("unsettleamount").signum() != 0) {
                    reason = ResManager.loadKDString("已审批但现购未结算", "CloseAccountHelper_5", "fi-arapcommon");
                }
                if (reason != null) {
                    Map<String, Object> info = new HashMap<>(8);
                    info.put(ENTITY, bill[0]);
                    info.put(BILL_NAME, bill[1]);
                    info.put(BILL_ID, row.getLong("id"));
                    info.put(BILL_NO, row.getString("billno"));
                    info.put(REASON, reason);
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /** 未通过的检查写入关账分录 entry（替换原有行） */
    public static void bindFailedInfoToEntityEntry(DynamicObject closeAccountsInfo, List<Map<String, Object>> infos) {
        DynamicObjectCollection rows = closeAccountsInfo.getDynamicObjectCollection("entry");
        // Old rows are removed so that a rerun leaves only the latest failures; an empty list
        // leaves the entry empty.
        rows.clear();
        for (Map<String, Object> info : infos) {
            DynamicObject row = rows.addNew();
            // The entity key, not the display name, goes into the bill type column.
            row.set("e_billtype", info.get(ENTITY));
            row.set("e_billid", info.get(BILL_ID));
            row.set("e_billno", info.get(BILL_NO));
            row.set("e_reason", info.get(REASON));
        }
    }
}
