/*
 * Checks that payable bills made from purchase-in or outsourced purchase-in bills still match
 * their source entries on base quantity, amount, tax, price-tax total and cost amount. execute
 * takes the bills and returns a list of error messages, which is empty when everything matches.
 * doValidator works in two passes. The first groups linked source bill and entry ids by source
 * type, runs one query per type, and indexes the rows by entry id. The second walks the same bills
 * again and compares each linked entry with its indexed row. Adjustment, revaluation,
 * already-revalued and write-off bills are skipped in both passes.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

public class BusPurAmtCheckService implements IExecCtrlService<Object> {
    private static final Log logger = LogFactory.getLog(BusPurAmtCheckService.class);

    /**
     * The source type string is used three ways: as the filter here, as the key of the id groups,
     * and as the entity name passed to the query.
     */
    private static final Set<String> MATCHED_SOURCE_TYPES = new HashSet<>(Arrays.asList("im_purinbill", "im_ospurinbill"));

    /**
     * Entry-level selectors, so each result row is one source entry. That is why rows are indexed
     * by billentry.id.
     */
    private static final String SOURCE_ENTRY_SELECTOR = "billentry.id,"
            + "billentry.linetype,"
            + "billentry.unit.id,"
            + "billentry.price,"
            + "billentry.baseqty,"
            + "billentry.intercostamt,"
            + "billentry.amountandtax,"
            + "billentry.taxamount,"
            + "billentry.amount";

    @Override
    public <T> T execute(Object... param) {
        // Null or empty input returns null, not an empty list.
        if (param == null || param.length == 0) {
            return null;
        }
        // The bills are expected to arrive as the varargs array itself.
        DynamicObject[] bills = (DynamicObject[]) param;

        return (T) doValidator(bills);
    }

    private List<String> doValidator(DynamicObject[] bills) {
        List<String> errMessage = new ArrayList<>(16);

        // Filled from the per-type queries and read by the second pass, keyed by source entry id.
        Map<Long, DynamicObject> purBillEntrys = new HashMap<>();

        Map<String, List<Long>> typeToBillIds = new HashMap<>();
        Map<String, List<Long>> typeToEntryIds = new HashMap<>();
        for (DynamicObject busBill : bills) {
            // 应付单源单类型
            String sourceBillType = busBill.getString("sourcebilltype");
            // 采购入库、委外入库
            if (!MATCHED_SOURCE_TYPES.contains(sourceBillType)) {
                continue;
            }
            boolean isadjust = busBill.getBoolean("isadjust");
            boolean isReval = busBill.getBoolean("isrevaluation");
            boolean hadReval = busBill.getBoolean("hadrevaluation");
            boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
            // 调整、重估、已重估及核销业务的单据不进行校验
            if (isadjust || isReval || hadReval || writeoffbusiness) {
                continue;
            }
            DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entrys) {
                // 存在源单分录信息
                Long purBillId = row.getLong("e_srcbillid");
                Long purEntryId = row.getLong("e_srcentryid");
                // A row with no source entry link (null or 0) is never looked up, and the second
                // pass ignores it as well.
                if (purEntryId != null && purEntryId != 0) {
                    // Bill and entry ids are kept in per-type lists. Duplicates only repeat values
                    // in the in filters.
                    typeToBillIds.computeIfAbsent(sourceBillType, k -> new ArrayList<>()).add(purBillId);
                    typeToEntryIds.computeIfAbsent(sourceBillType, k -> new ArrayList<>()).add(purEntryId);
                }
            }
        }
        for (Map.Entry<String, List<Long>> entry : typeToEntryIds.entrySet()) {
            String sourceType = entry.getKey();
            List<Long> purEntryIds = entry.getValue();
            List<Long> purBillIds = typeToBillIds.get(sourceType);
            // Both filters apply, so a fetched row must belong to a collected bill and also be a
            // collected entry. Entries that no payable row references are not fetched.
            if (purEntryIds.size() > 0) {
                DynamicObjectCollection purBills = QueryServiceHelper.query(sourceType,
                        SOURCE_ENTRY_SELECTOR,
                        new QFilter[]{new QFilter("id", "in", purBillIds), new QFilter("billentry.id", "in", purEntryIds)});
                for (DynamicObject purBill : purBills) {
                    purBillEntrys.put(purBill.getLong("billentry.id"), purBill);
                }
            }
        }
        // The second pass repeats the first pass's filters, so it visits exactly the entries whose
        // source rows were queried.
        for (DynamicObject busBill : bills) {
            String sourceBillType = busBill.getString("sourcebilltype");
            if (!MATCHED_SOURCE_TYPES.contains(sourceBillType)) {
                continue;
            }
            String billNo = busBill.getString("billno");
            boolean isadjust = busBill.getBoolean("isadjust");
            boolean isReval = busBill.getBoolean("isrevaluation");
            boolean hadReval = busBill.getBoolean("hadrevaluation");
            boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
            if (isadjust || isReval || hadReval || writeoffbusiness) {
                continue;
            }
            DynamicObjectCollection busEntrys = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject busEntry : busEntrys) {
                Long purEntryId = busEntry.getLong("e_srcentryid");
                if (purEntryId != null && purEntryId != 0) {
                    DynamicObject purEntry = purBillEntrys.get(purEntryId);
                    // A linked entry with no fetched row is skipped, not reported.
                    if (purEntry == null) {
                        continue;
                    }
                    DynamicObject busLineType = busEntry.getDynamicObject("linetype");
                    Long purLineTypeId = purEntry.getLong("billentry.linetype");
                    // Values are compared only when the payable row has a line type, the source id
                    // is non-zero and the two ids are equal. Any other case skips the row.
                    if (busLineType != null && purLineTypeId != 0 && purLineTypeId.equals(busLineType.getLong("id"))) {
                        BigDecimal busBaseQty = busEntry.getBigDecimal("e_baseunitqty");
                        BigDecimal busAmount = busEntry.getBigDecimal("e_amount");
                        BigDecimal busTax = busEntry.getBigDecimal("e_tax");
                        BigDecimal busPricetaxtotal = busEntry.getBigDecimal("e_pricetaxtotal");
                        BigDecimal busIntercostAmt = busEntry.getBigDecimal("intercostamt");

                        BigDecimal purBaseQty = purEntry.getBigDecimal("billentry.baseqty");
                        BigDecimal purAmount = purEntry.getBigDecimal("billentry.amount");
                        BigDecimal purTax = purEntry.getBigDecimal("billentry.taxamount");
                        BigDecimal purPricetaxtotal = purEntry.getBigDecimal("billentry.amountandtax");
                        BigDecimal purIntercostAmt = purEntry.getBigDecimal("billentry.intercostamt");

                        // compareTo ignores scale, so 10.00 equals 10, and any one of the five
                        // differing fails the row. For example, an amount of 100.00 against a
                        // source amount of 99.99 adds one message for that row.
                        if (busBaseQty.compareTo(purBaseQty) != 0
                                || busAmount.compareTo(purAmount) != 0
                                || busTax.compareTo(purTax) != 0
                                || busPricetaxtotal.compareTo(purPricetaxtotal) != 0
                                || busIntercostAmt.compareTo(purIntercostAmt) != 0) {
                            // The display name is looked up only for a failing row, so a batch
                            // that passes makes no metadata calls.
                            String sourceTypeName = MetadataServiceHelper.getDataEntityType(sourceBillType).getDisplayName().getLocaleValue();
                            String errorMessage = String.format(ResManager.loadKDString(
                                    "单据编号“%1$s”第%2$s行：基本数量、金额、税额、应付金额、计成本金额必须与上游的%3$s一致，请检查。",
                                    "BusPurAmtCheckService_0", "fi-ap-opplugin"),
                                    billNo, busEntry.getInt("seq"), sourceTypeName);
                            // Every paired value is logged because the user message names the row
                            // but not the field that differed.
                            logger.error("purEntryId:{},busBaseQty:{},purBaseQty:{},busAmount:{},purAmount:{},busTax:{},purTax:{},busPricetaxtotal:{},purPricetaxtotal:{},busIntercostAmt:{},purIntercostAmt:{}",
                                    purEntryId, busBaseQty, purBaseQty, busAmount, purAmount, busTax, purTax, busPricetaxtotal, purPricetaxtotal, busIntercostAmt, purIntercostAmt);
                            logger.error(errorMessage);
                            errMessage.add(errorMessage);
                        }
                    }
                }
            }
        }
        return errMessage;
    }
}
