/*
 * Computes, for each counterpart bill line in the input, how much price-tax total and base
 * quantity are still free to match. fireFieldHandle collects bill and entry ids from the input,
 * queries those lines, and sums what other match records already took from each line. It returns a
 * new DataSet with one row per line holding the difference. The bill entity decides the line
 * fields; the match entry key decides the usage fields.
 */
package kd.fi.ap.business.invoicematchv2.service.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;

/**
 * 选单匹配处理：计算对方单据分录的未匹配价税合计与未匹配基本数量
 */
public class SelectMatchBillHandlerProxy {
    /** 对方单据分录的价税合计、基本数量字段（未列出的单据为 e_pricetaxtotal、e_baseunitqty） */
    private static final Map<String, String[]> LINE_FIELDS = Map.of(
            "im_purinbill", new String[]{"amountandtax", "baseqty"},
            "im_ospurinbill", new String[]{"amountandtax", "baseqty"});

    /**
     * 输入行（id、分录.id）逐行输出 billid、billentryid、unmatchtotalamt、unmatchbaseqty：
     * 分录的价税合计、基本数量减去其他匹配记录（不含当前记录）的本次匹配价税合计、本次匹配基本数量
     */
    public static DataSet fireFieldHandle(SelectMatchBillContext ctx, DataSet in) {
        String entryName = ctx.getMatchBillEntryName();
        Set<Long> billIds = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        // Only the id and <entry>.id columns of the input are read.
        for (Row row : in) {
            billIds.add(row.getLong("id"));
            entryIds.add(row.getLong(entryName + ".id"));
        }
        // Purchase-in and outsourced purchase-in bills use amountandtax and baseqty; every other
        // entity uses the defaults.
        String[] fields = LINE_FIELDS.getOrDefault(ctx.getEntityName(), new String[]{"e_pricetaxtotal", "e_baseunitqty"});
        String totalKey = entryName + "." + fields[0];
        String qtyKey = entryName + "." + fields[1];
        List<DynamicObject> lines = QueryServiceHelper.query(ctx.getEntityName(), "id," + entryName + ".id," + totalKey + "," + qtyKey,
                new QFilter[]{new QFilter("id", "in", billIds), new QFilter(entryName + ".id", "in", entryIds)});

        // 其他匹配记录已匹配的价税合计与基本数量
        String matchEntry = ctx.getMatchEntryKey();
        // E.g. matchobjectentry_a gives suffix a and usage fields billentryid_a,
        // curmatchtotalamt_a and curmatchbaseqty_a.
        String suffix = matchEntry.substring(matchEntry.lastIndexOf('_') + 1);
        String entryIdKey = matchEntry + ".billentryid_" + suffix;
        String usedTotalKey = matchEntry + ".curmatchtotalamt_" + suffix;
        String usedQtyKey = matchEntry + ".curmatchbaseqty_" + suffix;
        Map<Long, BigDecimal[]> usedMap = new HashMap<>();
        // Leaving out the current record means its own usage counts as still free.
        for (DynamicObject used : QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), entryIdKey + "," + usedTotalKey + "," + usedQtyKey,
                new QFilter[]{new QFilter(entryIdKey, "in", entryIds), new QFilter("id", "!=", ctx.getMatchRecordId())})) {
            // Sums every usage row of every other record that points at the same line.
            BigDecimal[] sum = usedMap.computeIfAbsent(used.getLong(entryIdKey), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(used.getBigDecimal(usedTotalKey));
            sum[1] = sum[1].add(used.getBigDecimal(usedQtyKey));
        }

        DynamicObjectType type = new DynamicObjectType("selectmatchbill");
        for (String column : new String[]{"billid", "billentryid", "unmatchtotalamt", "unmatchbaseqty"}) {
            type.addProperty(new DynamicProperty(column, null));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject line : lines) {
            long entryId = line.getLong(entryName + ".id");
            BigDecimal[] used = usedMap.getOrDefault(entryId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            // Example: a line of 1130.00 and 10 taken by other records with 800.00/7 and 330.00/3
            // has 0 and 0 left, so it is dropped unless needZeroData is set.
            BigDecimal unMatchTotalAmt = line.getBigDecimal(totalKey).subtract(used[0]);
            BigDecimal unMatchBaseQty = line.getBigDecimal(qtyKey).subtract(used[1]);
            // Only rows where both values are zero are dropped; negative remainders are kept.
            if (!ctx.isNeedZeroData() && unMatchTotalAmt.signum() == 0 && unMatchBaseQty.signum() == 0) {
                continue;
            }
            DynamicObject row = new DynamicObject(type);
            row.set("billid", line.getLong("id"));
            row.set("billentryid", entryId);
            row.set("unmatchtotalamt", unMatchTotalAmt);
            row.set("unmatchbaseqty", unMatchBaseQty);
            out.add(row);
        }
        return new DataSet(out);
    }
}
