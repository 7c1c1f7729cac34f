/*
 * Settles liquidation lines against the source bill rows they reference. batchAutoSettle first
 * loads all source bills grouped by type. For each line it takes the smaller of the line amount
 * and the row's unsettled amount, moves that sum from unsettled to settled on the source row,
 * lowers the line's unsettled amount and builds a settle record. Touched source bills get their
 * header totals re-summed and are saved before the records. The liquidation bills themselves are
 * saved only when asked. Subclasses choose the row fields for unsettled and settled amounts by
 * overriding the two key methods.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;

/**
 * 清算单自动核销：每行以清算金额核销所记源单分录（sourcebillid、sourceentryid），
 * 源单分录未结算金额减少、已结算金额增加，清算行未核销金额减少，并生成核销记录 ap_settlerecord。
 * 核销金额不超过源单分录未结算金额，金额不会小于零。
 */
public class LiquidationAutoSettleService implements IAutoSettleService {
    public static final String RECORD_ENTITY = "ap_settlerecord";
    /** 从单据带到核销记录的字段 */
    private static final String[] RECORD_KEYS = {"org", "currency", "basecurrency", "exchangerate", "asstacttype", "asstact", "profitcenter", "cprofitcenter"};

    /** 源单分录未结算金额字段 */
    protected String rowUnsettleKey() {
        // This field is read and written on each matched source row, and summed over all entry
        // collections in sumHeader.
        return "unsettleamt";
    }

    /** 源单分录已结算金额字段 */
    protected String rowSettledKey() {
        return "settledamt";
    }

    @Override
    public void batchAutoSettle(DynamicObject[] bills, boolean isSaveBill) {
        Map<String, Map<Long, DynamicObject>> sourceMap = loadSourceBills(bills);
        // Extension field pairs are looked up once from the first bill's entity name and reused
        // for every bill. With no bills, the list stays empty.
        List<SettleRecordExtDataListKeyVO> extKeys = bills.length == 0 ? new ArrayList<>()
                : SettleExtDataLoader.loadSettleRecordExtListKeys(bills[0].getDataEntityType().getName());
        List<DynamicObject> records = new ArrayList<>(bills.length);
        // The linked set keeps each touched source bill once, in the order it was first touched,
        // so its header is summed and saved only once even when many lines hit it.
        Set<DynamicObject> settledSources = new LinkedHashSet<>(16);
        for (DynamicObject bill : bills) {
            String sourceType = bill.getString("sourcebilltype");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long sourceId = entry.getLong("sourcebillid");
                if (sourceId == 0) {
                    continue;
                }
                // The type map holds every bill's source type, possibly with an empty id map, so
                // this lookup finds the type. A source that is missing from that map gives a null
                // row.
                DynamicObject source = sourceMap.get(sourceType).get(sourceId);
                DynamicObject row = source == null ? null : findRow(source, entry.getLong("sourceentryid"));
                // A line whose source bill or source entry cannot be found aborts the whole batch
                // before anything is saved.
                if (row == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行的源单分录不存在。", "LiquidationAutoSettleService_0", "fi-ap-opplugin"),
                            bill.getString("billno"), entry.getString("seq")));
                }
                BigDecimal amount = entry.getBigDecimal("amount");
                BigDecimal unsettled = row.getBigDecimal(rowUnsettleKey());
                // Example: a line amount of 300 against 200 unsettled settles 200. The row is left
                // with 0 unsettled and 200 more settled, and the line with 100 unsettled.
                BigDecimal settleAmt = amount.min(unsettled);
                // Nothing is settled or recorded when either the line amount or the row's
                // unsettled amount is zero or negative.
                if (settleAmt.signum() <= 0) {
                    continue;
                }
                row.set(rowUnsettleKey(), unsettled.subtract(settleAmt));
                row.set(rowSettledKey(), row.getBigDecimal(rowSettledKey()).add(settleAmt));
                entry.set("unsettleamt", amount.subtract(settleAmt));
                records.add(newRecord(bill, entry, source, row, settleAmt, extKeys));
                settledSources.add(source);
            }
        }
        // Header totals are recomputed only after all lines, so they reflect every row change made
        // in the batch.
        settledSources.forEach(this::sumHeader);
        SaveServiceHelper.save(settledSources.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        if (isSaveBill) {
            SaveServiceHelper.save(bills);
        }
    }

    /** 按源单类型载入源单：类型 → (id → 源单) */
    private Map<String, Map<Long, DynamicObject>> loadSourceBills(DynamicObject[] bills) {
        Map<String, Set<Long>> idMap = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            // Ids are grouped under each bill's header source type, which every line of that bill
            // shares.
            Set<Long> ids = idMap.computeIfAbsent(bill.getString("sourcebilltype"), k -> new HashSet<>(16));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                ids.add(entry.getLong("sourcebillid"));
            }
        }
        Map<String, Map<Long, DynamicObject>> sourceMap = new HashMap<>(4);
        idMap.forEach((type, ids) -> {
            Map<Long, DynamicObject> map = new HashMap<>(ids.size());
            // A blank type gets an empty map instead of a query, so lookups for it find no source.
            if (type != null && !type.isEmpty()) {
                for (DynamicObject source : BusinessDataServiceHelper.load(type, "id", new QFilter("id", "in", ids).toArray())) {
                    map.put(source.getLong("id"), source);
                }
            }
            sourceMap.put(type, map);
        });
        return sourceMap;
    }

    /** 源单中 id 为 entryId 的分录行 */
    private DynamicObject findRow(DynamicObject source, long entryId) {
        // Every entry collection of the source is searched, and the first row with that id is
        // returned.
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(prop.getName())) {
                    if (row.getLong("id") == entryId) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    /** 源单表头未结算、已结算金额按分录汇总（表头有该字段时） */
    private void sumHeader(DynamicObject source) {
        BigDecimal unsettled = BigDecimal.ZERO;
        BigDecimal settled = BigDecimal.ZERO;
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(prop.getName())) {
                    unsettled = unsettled.add(row.getBigDecimal(rowUnsettleKey()));
                    settled = settled.add(row.getBigDecimal(rowSettledKey()));
                }
            }
        }
        // Header totals are written only when the source entity has those fields; otherwise only
        // the rows change.
        if (source.containsProperty("unsettleamount")) {
            source.set("unsettleamount", unsettled);
        }
        if (source.containsProperty("settleamount")) {
            source.set("settleamount", settled);
        }
    }

    /** 核销记录：单据行、源单行、核销金额、日期及扩展字段 */
    private DynamicObject newRecord(DynamicObject bill, DynamicObject entry, DynamicObject source, DynamicObject row,
            BigDecimal settleAmt, List<SettleRecordExtDataListKeyVO> extKeys) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
        record.set("billentity", bill.getDataEntityType().getName());
        record.set("billid", bill.getPkValue());
        record.set("billno", bill.getString("billno"));
        record.set("billentryid", entry.getPkValue());
        record.set("sourcebilltype", source.getDataEntityType().getName());
        record.set("sourcebillid", source.getPkValue());
        record.set("sourcebillno", source.getString("billno"));
        record.set("sourceentryid", row.getPkValue());
        record.set("settleamt", settleAmt);
        // The settle date is the bill's liquidation date, not the current date.
        record.set("settledate", bill.getDate("liquidationdate"));
        for (String key : RECORD_KEYS) {
            putValue(record, key, bill, entry, key);
        }
        // Each extension key maps a bill field to a record field, filled through the same
        // entry-then-header lookup.
        for (SettleRecordExtDataListKeyVO key : extKeys) {
            putValue(record, key.getRecordKey(), bill, entry, key.getBillKey());
        }
        return record;
    }

    /** 取分录上的值，分录没有该字段时取表头的值 */
    private void putValue(DynamicObject record, String recordKey, DynamicObject bill, DynamicObject entry, String billKey) {
        Object value = entry.containsProperty(billKey) ? entry.get(billKey) : bill.get(billKey);
        // Null values are skipped, leaving that record field at its default.
        if (value != null) {
            record.set(recordKey, value);
        }
    }
}
