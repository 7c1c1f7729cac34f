/*
 * Works out, for payable bills that have received invoices, which bills cannot be adjusted to
 * those invoices and what an adjustment or its rollback would set, without saving anything. Both
 * public methods first map each bill to its invoices through findInvoices, then read the org's
 * on/off switch and tolerance through the parameter helpers. They compare the bill head's
 * price-tax total, amount and tax with the invoice sums. preValidateFinApBills only sorts bill
 * numbers into failure groups. preAdjustDiff builds one preview per bill whose head or detail rows
 * would change, and spread shares the head difference out over the rows.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付按发票调差：找出不能自动调差的应付单，预览调差结果（不保存）<br>
 * 组织的应付参数 invadjustdiff 开启按发票调差，invadjusttolerance 为价税合计、金额、税额各自允许的差额；
 * 明细行 e_adjpricetax、e_adjamount、e_adjtax 记录已按发票调整的差额，撤回时扣除
 */
public class InvoiceAdjustDiffService {
    /**
     * The three arrays share one index order (0 price-tax total, 1 amount, 2 tax), so values() on
     * a head, a row, its adjusted amounts or an invoice gives arrays that subtract and compare
     * position by position; spread weights by index 0.
     */
    private static final String[] HEAD = {"pricetaxtotal", "amount", "tax"};
    private static final String[] ROW = {"e_pricetaxtotal", "e_amount", "e_tax"};
    private static final String[] ADJ = {"e_adjpricetax", "e_adjamount", "e_adjtax"};
    /**
     * Decimal places each non-last row's share is rounded to in spread, with HALF_UP.
     */
    private static final int SCALE = 2;

    /** 差额超出容差、或发票同时被其他应付单占用的应付单编号；只看开启调差且有发票的单据 */
    public Map<InvoiceAdjustFilterEnum, Set<String>> preValidateFinApBills(DynamicObject[] finApBills, InvoiceAdjustParam param) {
        // A null param means the org switch is checked for every bill.
        boolean ignoreSysParam = param != null && param.isIgnoreSysParam();
        Map<InvoiceAdjustFilterEnum, Set<String>> result = new EnumMap<>(InvoiceAdjustFilterEnum.class);
        // findInvoices puts a list, possibly empty, under every bill id, so the get below needs no
        // null check.
        Map<Long, List<DynamicObject>> billInvoices = findInvoices(finApBills);
        List<DynamicObject> adjustBills = new ArrayList<>(finApBills.length);
        for (DynamicObject bill : finApBills) {
            // Bills with no live invoice, or whose org has the switch off (unless it is ignored),
            // take part in neither check and never appear in the result.
            if (!billInvoices.get(bill.getLong("id")).isEmpty() && (ignoreSysParam || isAdjustOn(bill))) {
                adjustBills.add(bill);
            }
        }
        Map<String, Set<String>> occupyMap = InvoiceHelper.getInvoiceOtherOccupyMap(adjustBills.toArray(new DynamicObject[0]), new HashSet<>(2));
        for (DynamicObject bill : adjustBills) {
            String billNo = bill.getString("billno");
            // The occupied check comes first and the range check sits in its else branch, so a
            // bill number lands in at most one group; TreeSet keeps each group sorted and free of
            // duplicates.
            if (occupyMap.containsKey(billNo)) {
                result.computeIfAbsent(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, k -> new TreeSet<>()).add(billNo);
            } else if (!inRange(values(bill, HEAD), sum(billInvoices.get(bill.getLong("id"))), tolerance(bill))) {
                result.computeIfAbsent(InvoiceAdjustFilterEnum.DATANOTINRANGE, k -> new TreeSet<>()).add(billNo);
            }
        }
        // Holds only groups that got at least one bill, so an empty map means every candidate
        // passed.
        return result;
    }

    /**
     * 每张金额会变化的应付单一条预览：ADJUST 由当前金额调到发票合计；ROLLBACK 撤回到调差前金额；
     * ROLLBACKTHENADJUST 撤回后调到发票合计。调整到发票须开启调差且差额在容差内，差额按明细行价税合计比例分摊，尾差计入末行
     */
    public List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam param) {
        List<InvoiceAdjustDiffVO> result = new ArrayList<>(finApBills.length);
        // When the caller supplies invoices, the same invoices serve every bill and nothing is
        // loaded; param must not be null here.
        Map<Long, List<DynamicObject>> billInvoices = param.getInvoices() == null ? findInvoices(finApBills) : null;
        // Any mode other than ADJUST first takes the recorded adjustments back out.
        boolean rollback = param.getMode() != InvoiceAdjustEnum.ADJUST;
        for (DynamicObject bill : finApBills) {
            List<DynamicObject> invoices = billInvoices == null ? Arrays.asList(param.getInvoices()) : billInvoices.get(bill.getLong("id"));
            DynamicObjectCollection detailRows = bill.getDynamicObjectCollection("detailentry");
            BigDecimal[] fromHead = values(bill, HEAD);
            List<BigDecimal[]> fromRows = new ArrayList<>(detailRows.size());
            for (DynamicObject row : detailRows) {
                BigDecimal[] rowValues = values(row, ROW);
                // Subtracting each row's adjusted amounts from both the row and the head restores
                // the values before adjustment; e.g. head amount 100.09 with rows adjusted 0.05
                // and 0.04 goes back to 100.00.
                if (rollback) {
                    BigDecimal[] adjusted = values(row, ADJ);
                    for (int k = 0; k < 3; k++) {
                        rowValues[k] = rowValues[k].subtract(adjusted[k]);
                        fromHead[k] = fromHead[k].subtract(adjusted[k]);
                    }
                }
                fromRows.add(rowValues);
            }
            // In ADJUST mode target starts null, so a bill failing the conditions below gets no
            // preview; in the rollback modes it starts at the rolled-back head.
            BigDecimal[] target = rollback ? fromHead : null;
            // In ROLLBACKTHENADJUST, invoices out of tolerance leave the rolled-back target, so
            // the preview is a plain rollback.
            if (param.getMode() != InvoiceAdjustEnum.ROLLBACK && !invoices.isEmpty() && (param.isIgnoreSysParam() || isAdjustOn(bill))) {
                BigDecimal[] invTotal = sum(invoices);
                if (inRange(fromHead, invTotal, tolerance(bill))) {
                    target = invTotal;
                }
            }
            if (target == null) {
                continue;
            }
            // Re-read because fromHead may have been rolled back; the preview compares against the
            // stored values.
            BigDecimal[] oldHead = values(bill, HEAD);
            InvoiceAdjustDiffVO vo = new InvoiceAdjustDiffVO(bill.getLong("id"), oldHead, target);
            // A bill is kept if its head or any single row would change.
            boolean changed = differs(oldHead, target);
            // newRows line up by index with detailRows, since fromRows was filled in the same
            // order.
            List<BigDecimal[]> newRows = spread(fromRows, target, fromHead);
            for (int i = 0; i < detailRows.size(); i++) {
                vo.getEntryItems().add(new InvoiceAdjustDiffVO.EntryAdjustItem(detailRows.get(i), newRows.get(i)));
                changed = changed || differs(values(detailRows.get(i), ROW), newRows.get(i));
            }
            if (changed) {
                result.add(vo);
            }
        }
        return result;
    }

    /** 应付单 id → 其发票来源行的收票单（不含发票状态为 2 的） */
    private Map<Long, List<DynamicObject>> findInvoices(DynamicObject[] finApBills) {
        // Only invoice rows whose i_srctype is one of InvoiceSrcTypeEnum's values count.
        Set<String> srcTypes = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());
        Map<Long, List<Long>> billInvIds = new HashMap<>(finApBills.length);
        Set<Long> allInvIds = new HashSet<>(16);
        for (DynamicObject bill : finApBills) {
            List<Long> invIds = new ArrayList<>(4);
            for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                if (srcTypes.contains(invRow.getString("i_srctype"))) {
                    invIds.add(invRow.getLong("invid"));
                }
            }
            billInvIds.put(bill.getLong("id"), invIds);
            allInvIds.addAll(invIds);
        }
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(2);
        // The query is skipped when no bill has a counted invoice row.
        if (!allInvIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", allInvIds);
            // Invoices with status "2" are not loaded, so they drop out at the mapping below along
            // with ids that were not found.
            filter.and("invoicestatus", "!=", "2");
            invoiceMap = Arrays.stream(BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", filter.toArray()))
                    .collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>(finApBills.length);
        for (Map.Entry<Long, List<Long>> entry : billInvIds.entrySet()) {
            // distinct keeps an invoice listed on several rows of one bill from being summed
            // twice; the inventry order is kept.
            result.put(entry.getKey(), entry.getValue().stream().distinct().map(invoiceMap::get).filter(inv -> inv != null).collect(Collectors.toList()));
        }
        return result;
    }

    /** 把 target 与 fromHead 的差额按行价税合计比例分摊到各行，末行承担尾差；行价税合计差额为其金额与税额差额之和 */
    private static List<BigDecimal[]> spread(List<BigDecimal[]> fromRows, BigDecimal[] target, BigDecimal[] fromHead) {
        // rest holds what is still to be spread per column; each non-last row's share comes out of
        // it, so the last row takes exactly the remainder and the rows add up to the target.
        BigDecimal[] rest = new BigDecimal[3];
        for (int k = 0; k < 3; k++) {
            rest[k] = target[k].subtract(fromHead[k]);
        }
        // Weights are the rows' price-tax totals before this adjustment.
        BigDecimal weightSum = fromRows.stream().map(r -> r[0]).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<BigDecimal[]> result = new ArrayList<>(fromRows.size());
        for (int i = 0; i < fromRows.size(); i++) {
            BigDecimal[] row = fromRows.get(i).clone();
            BigDecimal[] part = rest.clone();
            // Example: rows with totals 67.80 and 45.20 (sum 113.00), head 113.00/100.00/13.00,
            // target 113.10/100.09/13.01; the first row gets amount 0.09×67.80/113 = 0.054 → 0.05,
            // tax 0.006 → 0.01, total 0.06; the last gets 0.04, 0.04, 0.00.
            if (i < fromRows.size() - 1) {
                for (int k = 1; k < 3; k++) {
                    // If all weights are zero, non-last rows get nothing and the last row takes
                    // the whole difference.
                    part[k] = weightSum.signum() == 0 ? BigDecimal.ZERO
                            : target[k].subtract(fromHead[k]).multiply(row[0]).divide(weightSum, SCALE, RoundingMode.HALF_UP);
                }
                // A non-last row's total change is built from its amount and tax changes; the last
                // row takes each column's remainder as it stands.
                part[0] = part[1].add(part[2]);
            }
            for (int k = 0; k < 3; k++) {
                row[k] = row[k].add(part[k]);
                rest[k] = rest[k].subtract(part[k]);
            }
            result.add(row);
        }
        return result;
    }

    private static boolean isAdjustOn(DynamicObject bill) {
        return SystemParameterHelper.getAPBooleanParam(bill.getLong("org.id"), "invadjustdiff");
    }

    /**
     * A missing parameter gives zero tolerance, that is an exact match; one tolerance bounds each
     * of the three columns.
     */
    private static BigDecimal tolerance(DynamicObject bill) {
        Object value = SystemParameterHelper.getAPParam(bill.getLong("org.id"), "invadjusttolerance");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static boolean inRange(BigDecimal[] from, BigDecimal[] target, BigDecimal tolerance) {
        for (int k = 0; k < 3; k++) {
            // The bound is inclusive: with tolerance 0.05 a difference of 0.05 passes and 0.06
            // fails.
            if (target[k].subtract(from[k]).abs().compareTo(tolerance) > 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean differs(BigDecimal[] a, BigDecimal[] b) {
        for (int k = 0; k < 3; k++) {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal.
            if (a[k].compareTo(b[k]) != 0) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal[] values(DynamicObject obj, String[] fields) {
        return new BigDecimal[] {obj.getBigDecimal(fields[0]), obj.getBigDecimal(fields[1]), obj.getBigDecimal(fields[2])};
    }

    /** 收票单价税合计、金额、税额之和 */
    private static BigDecimal[] sum(List<DynamicObject> invoices) {
        // An empty list sums to three zeros.
        BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject invoice : invoices) {
            BigDecimal[] inv = values(invoice, HEAD);
            for (int k = 0; k < 3; k++) {
                total[k] = total[k].add(inv[k]);
            }
        }
        return total;
    }
}
