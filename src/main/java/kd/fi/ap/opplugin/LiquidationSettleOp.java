/*
 * Runs the settle operation for liquidation bills. It registers an audit data-change validator and
 * a liquidation validator, and loads the header, entry, profit-center and extension fields needed
 * for settlement. Inside the transaction it checks whether any bill has entry rows. If so, it
 * groups the bills by header sourcebilltype and sends cas_paybill and ap_paidbill groups to the
 * payment-clearing auto-settle service and all other groups to the liquidation auto-settle
 * service. It then marks every bill in the batch as settled.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.mservice.LiquidationAutoSettleService;
import kd.fi.ap.mservice.PayClearingAutoSettleService;
import kd.fi.arapcommon.nextperiod.validator.AuditDataChangeValidator;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.validator.LiquidationAuditValidator;

public class LiquidationSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AuditDataChangeValidator());
        e.addValidator(new LiquidationAuditValidator(Boolean.FALSE));
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        Set<Long> sourceIds = this.getSourceIds(entities);
        // 执行自动核销
        if (sourceIds.size() > 0) {
            Map<String, List<DynamicObject>> groupMap = this.groupBySourceType(entities);
            // Each service is created once per call and reused for every group of its kind.
            IAutoSettleService arapSettle =  new LiquidationAutoSettleService();
            // 付款核销处理 cas_paybill 和 ap_paidbill 来源的单据
            IAutoSettleService paySettle = new PayClearingAutoSettleService();
            // Groups come from a HashMap, so the order in which source types are settled is not
            // defined.
            for (Map.Entry<String, List<DynamicObject>> group : groupMap.entrySet()) {
                String key = group.getKey();
                List<DynamicObject> groupBillList = group.getValue();
                if ("cas_paybill".equals(key) || "ap_paidbill".equals(key)) {
                    paySettle.batchAutoSettle(groupBillList.toArray(new DynamicObject[0]), false);
                } else {
                    // 正常处理
                    arapSettle.batchAutoSettle(groupBillList.toArray(new DynamicObject[0]), false);
                }
            }
            // 标记为已核销
            for(DynamicObject bill : e.getDataEntities()) {
                // The flag is set on every bill of the batch after all groups have been processed,
                // including bills that have no entry rows themselves.
                bill.set("issettled", true);
            }
        }
    }

    private Set<Long> getSourceIds(DynamicObject[] entities) {
        Set<Long> ids = new HashSet<>(64);
        for (DynamicObject entity : entities) {
            // Reads sourcebillid from every entry row of every bill. Duplicate ids collapse in the
            // set.
            DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryCol) {
                Long sourId = entryRow.getLong("sourcebillid");
                ids.add(sourId);
            }
        }
        return ids;
    }



    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(getSelectors());
    }

    /**
     * Builds the load list from fixed header and entry keys, then adds the bill keys of the
     * settle-record extension fields configured for ap_liquidation, so those extension values are
     * loaded for settlement.
     */
    private List<String> getSelectors(){
        List<String> selectors = new ArrayList<>(20);
        selectors.add("liquidationdate");
        selectors.add("org");
        selectors.add("currency");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("issettled");
        selectors.add("quotation");
        selectors.add("exchangerate");
        selectors.add("sourcebillno");
        selectors.add("sourcebilldate");
        selectors.add("itemtype");
        selectors.add("item");
        selectors.add("amount");
        selectors.add("unsettleamt");
        selectors.add("sourcebillid");
        selectors.add("sourceentryid");
        selectors.add("e_payproperty");
        selectors.add("basecurrency");
        selectors.add("entryentity");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("entryentity.seq");
        selectors.add("sourcebilltype");
        // 利润中心
        selectors.add("profitcenter");
        selectors.add("cprofitcenter");
        // 扩展字段
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_liquidation");
        keys.forEach(v -> selectors.add(v.getBillKey()));

        return selectors;
    }

    /**
     * 获取扩展 字段集合
     * @param number - 单据标识
     * @return 扩展字段标识集合
     */
    private List<String> getExtFields(String number){
        List<String> list = new ArrayList<>(10);
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        keys.forEach(key -> list.add(key.getBillKey()));
        return list;
    }

    /**
     * Splits bills by their header sourcebilltype and keeps each group in input order. A null type
     * is a legal HashMap key, so such bills form their own group and go to the liquidation
     * service.
     */
    private Map<String, List<DynamicObject>> groupBySourceType(DynamicObject[] entities) {
        Map<String, List<DynamicObject>> map = new HashMap<>(8);
        for (DynamicObject bill : entities) {
            String sourceBillType = bill.getString("sourcebilltype");
            if (map.get(sourceBillType) == null) {
                List<DynamicObject> billList = new ArrayList<>(entities.length);
                billList.add(bill);
                map.put(sourceBillType, billList);
            } else {
                List<DynamicObject> billList = map.get(sourceBillType);
                billList.add(bill);
                map.put(sourceBillType, billList);
            }
        }
        return map;
    }
}
