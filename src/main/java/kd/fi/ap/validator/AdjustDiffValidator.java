/*
 * Checks payable bills before operations that would adjust their amounts to match their invoices:
 * submit, assign invoice, assign-save, cancel assign, delete invoice row and central invoice
 * adjust. validate() first keeps only the bills that need checking. It then gets a preview of the
 * adjustment from the adjust-diff service through preAdjustDiff, and it loads the per-org
 * parameters ap_021 and ap_016 in one batch. Each bill then goes through a fixed chain of checks:
 * tolerance, invoice occupancy, bill versus invoice totals, settled state, per-row identity and
 * sign, and prepaid settle amounts. The first failing check adds a message and ends the checks for
 * that bill. isIgnoreSysParam must be set through its setter before validate runs, because
 * preAdjustDiff passes it on to the service.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Validator that adds messages to the data entities it rejects; it changes no bill data and only
 * previews the adjustment through the service.
 */
public class AdjustDiffValidator extends AbstractValidator {

    /**
     * Copied into every InvoiceAdjustParam built at the end of preAdjustDiff; false unless
     * setIgnoreSysParam is called first.
     */
    private boolean isIgnoreSysParam = false;

    @SuppressWarnings("all")
    @Override
    public void validate() {
        // The operation key decides which checks run, both here and in preAdjustDiff,
        // getNeedProcessApData and getOperateName.
        String operateKey = this.getOperateKey();
        // For "save" this is always empty, so the method returns at once; for other operations,
        // bills without invoice rows are dropped unless the operation is "assign".
        ExtendedDataEntity[] dataEntities = getNeedProcessApData();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // 只处理非暂存且分录不为空（指定发票除外）的数据

        DynamicObject[] entities = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        // Invoices keyed by invoice id; used below to leave out invoice rows whose invoice has
        // status "2" when summing totals for submit.
        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // Holds at most one preview per bill, carrying old and new head values and new per-row
        // values; it is empty for operations that adjust nothing.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(adjustDiffService, entities);
        // Groups bill numbers by the reason they cannot be adjusted; DATANOTINRANGE is read here
        // and OTHERBILLOCCUPY inside getInvoiceOccupyErrorMessage.
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = adjustDiffService.preValidateFinApBills(entities, null);
        Set<String> dataNotInRangeBillNos = notAdjustApBillMap.get(InvoiceAdjustFilterEnum.DATANOTINRANGE);

        Map<String, String> invoiceOccupyErrorMessageMap = getInvoiceOccupyErrorMessage(notAdjustApBillMap, entities);

        // Distinct org ids, so the two parameters are fetched once per org rather than once per
        // bill.
        List<Long> orgIds = Arrays.stream(entities).map(bill -> bill.getLong("org.id"))
                .distinct().collect(Collectors.toList());
        // ap_021 turns on the submit check against invoice totals; ap_016 turns on the prepaid
        // settle-amount check during submit.
        Map<Long, Map<String, Object>> appParameters = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds,
                new String[]{"ap_021", "ap_016"});

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on the
        // service returning no more than one preview per bill id.
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream()
                .collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            String billNo = finApBill.getString("billno");
            long orgId = finApBill.getLong("org.id");
            Map<String, Object> appParameterMap = appParameters.get(orgId);
            // A bill whose org has no parameters is skipped silently, with no message, so none of
            // the checks below apply to it.
            if (ObjectUtils.isEmpty(appParameterMap)) {
                continue;
            }

            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
            BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
            // With a preview, each head value becomes the current value plus (new minus old); for
            // example, pricetaxtotal 1000 with an old invoice value of 1000 and a new one of 1010
            // gives 1010. Without a preview, the current values are used.
            if (adjustDiffVO != null) {
                newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal").add(adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax()));
                newHeadAmount = finApBill.getBigDecimal("amount").add(adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount()));
                newHeadTax = finApBill.getBigDecimal("tax").add(adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax()));
            }

            // Null for every operation except submit, assign and assignsave, so the tolerance
            // message below is only raised for those three.
            String operateName = getOperateName();
            if (!ObjectUtils.isEmpty(dataNotInRangeBillNos) && operateName != null
                    && dataNotInRangeBillNos.contains(billNo)) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”失败。应付与发票的金额、税额、价税合计差额已超过容差范围，应付无法按发票自动调整。",
                        "AdjustDiffValidator_10", "fi-ap-opplugin"), operateName));
                continue;
            }

            // Messages exist only for bills flagged as sharing an invoice with another payable
            // bill, and only during submit, assignsave or assign.
            if (invoiceOccupyErrorMessageMap.get(billNo) != null) {
                this.addMessage(dataEntity, invoiceOccupyErrorMessageMap.get(billNo));
                continue;
            }

            Object ap021 = appParameterMap.get("ap_021");
            // The submit comparison runs only when ap_021 is true for the bill's org; a
            // non-Boolean value would fail the cast.
            if (ap021 != null && (Boolean) ap021 && "submit".equals(operateKey)) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                List<DynamicObject> invEntryList = new ArrayList<>(8);
                for (DynamicObject invRow : invEntry) {
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    // Rows whose invoice has status "2" are left out of the totals; a row whose
                    // invoice is not in the map is kept.
                    if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                        continue;
                    }
                    invEntryList.add(invRow);
                }
                // When every row was left out, no comparison is made and the bill goes on to the
                // later checks.
                if (!invEntryList.isEmpty()) {
                    BigDecimal invPriceTaxTotal = BigDecimal.ZERO;
                    BigDecimal invTaxTotal = BigDecimal.ZERO;
                    BigDecimal invAmountTotal = BigDecimal.ZERO;
                    for (DynamicObject invRow : invEntryList) {
                        DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                        if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                            continue;
                        }
                        invPriceTaxTotal = invPriceTaxTotal.add(invRow.getBigDecimal("i_pricetaxtotal"));
                        invTaxTotal = invTaxTotal.add(invRow.getBigDecimal("i_tax"));
                        invAmountTotal = invAmountTotal.add(invRow.getBigDecimal("i_amount"));
                    }

                    // 提交拦截：本单与发票的价税合计、税额、金额存在不相等项，不允许提交。
                    if (newHeadPriceTax.compareTo(invPriceTaxTotal) != 0
                            || newHeadTax.compareTo(invTaxTotal) != 0
                            || newHeadAmount.compareTo(invAmountTotal) != 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。",
                                "AdjustDiffValidator_6", "fi-ap-opplugin"));
                        continue;
                    }
                }
            }


            // Every check from here on needs the adjustment preview, so bills with no preview
            // pass.
            if (adjustDiffVO == null) {
                continue;
            }

            //删除发票行拦截：应付单已根据发票调差且已结算，不允许删除发票。若发票错误，请先反结算再操作，或请撤销单据。
            if (finApBill.getBigDecimal("settleamount").signum() != 0) {
                if ("deleteinventry".equals(operateKey)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("应付单已根据发票调差且已结算，不允许删除发票。若发票错误，请先反结算再操作，或请撤销单据。",
                            "AdjustDiffValidator_0", "fi-ap-opplugin"));
                    continue;
                }
                //取消指定发票拦截：应付单已根据发票调差且已结算，不允许取消指定发票。若发票错误，请先反结算再操作，或请撤销单据。
                if ("antiassign".equals(operateKey)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("应付单已根据发票调差且已结算，不允许取消指定发票。若发票错误，请先反结算再操作，或请撤销单据。",
                            "AdjustDiffValidator_1", "fi-ap-opplugin"));
                    continue;
                }

            }

            List<InvoiceAdjustDiffVO.EntryAdjustItem> entryItems = adjustDiffVO.getEntryItems();
            boolean hasValidateError = false;
            // Only the first failing row is reported, because each failure breaks out of the loop.
            for (InvoiceAdjustDiffVO.EntryAdjustItem entryItem : entryItems) {
                DynamicObject detailRow = entryItem.getDetailRow();
                BigDecimal newEAmount = entryItem.getNewAmount();
                BigDecimal newETax = entryItem.getNewTax();
                BigDecimal newEPriceTax = entryItem.getNewPriceTax();
                //调整后明细行：金额+税额将不等于应付金额
                if (newEAmount.add(newETax).compareTo(newEPriceTax) != 0) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("根据发票调整应付失败，调整后第%s行金额+税额将不等于应付金额。请检查应付单与对应收票单的数据是否满足以上恒等式。请按恒等式修改后再操作。", "AdjustDiffValidator_2", "fi-ap-opplugin"),
                            detailRow.get("seq")));
                    hasValidateError = true;
                    break;
                }

                BigDecimal quantity = detailRow.getBigDecimal("quantity");
                //校验调整后数量、税额、金额、应付金额的方向一致性
                if (newETax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                || newEAmount.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                || newEPriceTax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("根据发票调整应付失败，调整后第%s行数量、税额、金额、应付金额的方向将不一致。操作失败。", "AdjustDiffValidator_3", "fi-ap-opplugin"),
                            detailRow.get("seq")));
                    hasValidateError = true;
                    break;
                }
            }
            // 明细行校验未通过时不再校验预付行

            if (!hasValidateError) {
                Object submitSettle = appParameterMap.get("ap_016");
                DynamicObjectCollection preEntrys = finApBill.getDynamicObjectCollection("preentry");
                // Only prepaid rows with a non-zero settle amount this time take part in the sum.
                List<DynamicObject> noZeroPreEntry = preEntrys.stream().filter(p -> p.getBigDecimal("y_settleamt").signum() != 0).collect(Collectors.toList());
                // Because && binds tighter than ||, the bracket reads as (ap_016 true and submit)
                // or invdiffadjust. Either way it runs only when such rows are present.
                if (!noZeroPreEntry.isEmpty() && (submitSettle != null && (Boolean) submitSettle && "submit".equals(operateKey)
                    || "invdiffadjust".equals(operateKey)) // 发票集中调整不分提交不提交
                ) {
                    BigDecimal settleAmtSum = BigDecimal.ZERO;
                    for (DynamicObject preEntry : noZeroPreEntry) {
                        settleAmtSum = settleAmtSum.add(preEntry.getBigDecimal("y_settleamt"));
                    }
                    BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
                    // 有质保金时，可结算金额需扣除质保金
                    if (premiumRate.signum() != 0) {
                        // premiumrate is a percentage; for example, a price-tax total of 1000 at
                        // rate 5 gives a premium of 50, leaving 950 that can be settled, so a
                        // settle sum of 960 fails.
                        BigDecimal newPremiumAmt = newHeadPriceTax.multiply(premiumRate.divide(new BigDecimal(100)));
                        // Absolute values are compared so that bills with negative totals are
                        // judged the same way as positive ones.
                        if (settleAmtSum.abs().compareTo(newHeadPriceTax.subtract(newPremiumAmt).abs()) > 0) {
                            this.addMessage(dataEntity, ResManager.loadKDString("单据将根据发票调差，调差后的可结算金额（应付金额减去质保金金额）将小于预付行的本次结算金额，提交失败。",
                                    "AdjustDiffValidator_4", "fi-ap-opplugin"));
                            continue;
                        }
                    }
                    // Reached when there is no premium rate or when the premium check passed;
                    // compares the settle sum against the full adjusted price-tax total.
                    if (newHeadPriceTax.abs().compareTo(settleAmtSum.abs()) < 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("单据将根据发票调差，调差后的可结算金额（应付金额）将小于预付行的本次结算金额，提交失败。",
                                "AdjustDiffValidator_5", "fi-ap-opplugin"));
                    }
                }

            }

        }


    }

    /**
     * Builds an InvoiceAdjustParam that depends on the operation and asks the service for a
     * preview. Submit, assignsave and invdiffadjust use ADJUST and pass no invoices. Assign uses
     * ADJUST with the chosen invoices plus those already on the bill, and it works on a single
     * bill only. Cancel assign calls the service once per bill with ROLLBACKTHENADJUST. Delete
     * invoice row uses ROLLBACK or ROLLBACKTHENADJUST, depending on whether any invoices remain.
     * Any other operation returns an empty list.
     */
    protected List<InvoiceAdjustDiffVO> preAdjustDiff(InvoiceAdjustDiffService adjustDiffService, DynamicObject[] entities) {
        Map<String, String> variableMap = this.getOption().getVariables();
        String invPks = variableMap.get("invPks");
        String operateKey = getOperateKey();
        // Values of all invoice source types; a row whose i_srctype is not among them is not
        // sourced from an invoice and is ignored below.
        Set<String> invoiceSrcTypes = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());
        InvoiceAdjustParam invoiceAdjustParam = null;
        if ("submit".equals(operateKey)
                || "assignsave".equals(operateKey)
                || "invdiffadjust".equals(operateKey)) { // 发票集中调整
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        } else if ("assign".equals(operateKey)) {
            if (entities.length > 1) {
                // Assigning on several bills at once gets no preview, so every preview-based check
                // in validate is skipped for them.
                return new ArrayList<>(2);
            }
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            if (!ObjectUtils.isEmpty(invPks)) {
                // invPks is read as a JSON array of the invoice ids being assigned; the ids of the
                // bill's existing invoice-sourced rows are appended to it.
                List<Long> invPkList = JSONObject.parseObject(invPks, List.class);
                DynamicObject finApBill = entities[0];
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // 只取来源类型为发票的行的发票id
                    if (!invoiceSrcTypes.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invPkList.add(invRow.getLong("invid"));
                }
                QFilter filter = new QFilter("id", "in", invPkList);
                filter.and("invoicestatus", "!=", "2");
                // Only invoices whose status is not "2" are loaded, and only with their price-tax
                // total, amount and tax fields.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{filter});
                invoiceAdjustParam.setInvoices(invoices);
            }
        } else if ("antiassign".equals(operateKey)) {
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
            invoiceAdjustParam.setOperateKey(operateKey);
            // This branch calls the service itself and returns early, so setIgnoreSysParam is not
            // applied to the param here; only the operation key is set.
            List<InvoiceAdjustDiffVO> result = new ArrayList<>(8);
            // Ids from every bill are gathered first so that all invoices load in a single query.
            List<Long> invoiceIds = new ArrayList<>(8);
            for (DynamicObject finApBill : entities) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // 跳过非发票来源及指定发票来源的行
                    if (!invoiceSrcTypes.contains(invRow.getString("i_srctype"))
                            || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // Stays empty when no ids were found, so each bill is then previewed with an empty
            // invoice array.
            Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
            if (!invoiceIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", invoiceIds);
                filter.and("invoicestatus", "!=", "2");
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{filter});
                invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
            }
            for (DynamicObject finApBill : entities) {
                List<DynamicObject> needAdjustInvoices = new ArrayList<>(8);
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                // Each bill keeps only its non-assigned invoice rows whose invoice loaded, so the
                // rows chosen by assignment are the ones rolled back.
                for (DynamicObject invRow : invEntry) {
                    // 跳过非发票来源及指定发票来源的行
                    if (!invoiceSrcTypes.contains(invRow.getString("i_srctype"))
                            || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null) {
                        needAdjustInvoices.add(invoice);
                    }
                }
                // The same param object is reused, and its invoice array is replaced before each
                // per-bill service call.
                invoiceAdjustParam.setInvoices(needAdjustInvoices.toArray(new DynamicObject[0]));
                result.addAll(adjustDiffService.preAdjustDiff(new DynamicObject[]{finApBill}, invoiceAdjustParam));
            }
            return result;
        } else if ("deleteinventry".equals(operateKey)) {
            // The single id in invPk and the JSON set in invPks are merged; either may be absent.
            Set<Long> deleteInvPks = new HashSet<>(8);
            if (variableMap.get("invPk") != null) {
                deleteInvPks.add(Long.parseLong(variableMap.get("invPk")));
            }
            if (variableMap.get("invPks") != null) {
                Set<Long> batchPks = JSONObject.parseObject(variableMap.get("invPks"), Set.class);
                if (batchPks != null) {
                    deleteInvPks.addAll(batchPks);
                }
            }
            if (!deleteInvPks.isEmpty()) {
                // Only the first bill is examined, because deleting invoice rows acts on one bill.
                DynamicObjectCollection invEntry = entities[0].getDynamicObjectCollection("inventry");
                Set<Long> otherInvIds = new HashSet<>(64);
                for (DynamicObject invRow : invEntry) {
                    if (!invoiceSrcTypes.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    otherInvIds.add(invRow.getLong("invid"));
                }
                // The invoices that remain are the invoice-sourced ids minus the deleted ones; for
                // example, {1,2,3} minus {2} leaves {1,3}, which gives ROLLBACKTHENADJUST with
                // invoices 1 and 3, while deleting all three gives ROLLBACK.
                otherInvIds.removeAll(deleteInvPks);
                if (otherInvIds.isEmpty()) {
                    invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);
                } else {
                    invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
                    QFilter filter = new QFilter("id", "in", otherInvIds);
                    filter.and("invoicestatus", "!=", "2");
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{filter});
                    invoiceAdjustParam.setInvoices(invoices);
                }
                // When billstatus is "A", the service gets no bills at all, so the preview is
                // empty and the preview-based checks do not run.
                if ("A".equals(entities[0].getString("billstatus"))) {
                    entities = new DynamicObject[0];
                }
            }
        }

        // A null param means an operation that is not handled above, so no preview is produced.
        if (adjustDiffService == null || invoiceAdjustParam == null) {
            return new ArrayList<>(2);
        }
        invoiceAdjustParam.setIgnoreSysParam(isIgnoreSysParam);
        invoiceAdjustParam.setOperateKey(operateKey);
        return adjustDiffService.preAdjustDiff(entities, invoiceAdjustParam);
    }

    /**
     * Returns no bills for "save"; otherwise it returns the bills that have invoice rows, or every
     * bill when the operation is "assign".
     */
    private ExtendedDataEntity[] getNeedProcessApData() {
        String operateKey = getOperateKey();
        if ("save".equals(operateKey)) {
            return new ExtendedDataEntity[0];
        }
        List<ExtendedDataEntity> needValidateApDatas = new ArrayList<>(8);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // 指定发票时即使发票分录为空也需校验
            if ("assign".equals(operateKey) || !invEntry.isEmpty()) {
                needValidateApDatas.add(dataEntity);
            }
        }

        return needValidateApDatas.toArray(new ExtendedDataEntity[0]);
    }


    /**
     * A localized operation name for submit, assign and assignsave; the null returned for other
     * operations turns off the tolerance and occupancy messages.
     */
    private String getOperateName() {
        String operateKey = getOperateKey();
        if ("submit".equals(operateKey)) {
            return ResManager.loadKDString("提交", "AdjustDiffValidator_7", "fi-ap-opplugin");
        } else if ("assign".equals(operateKey)) {
            return ResManager.loadKDString("指定发票", "AdjustDiffValidator_8", "fi-ap-opplugin");
        } else if ("assignsave".equals(operateKey)) {
            return ResManager.loadKDString("发票导入单据", "AdjustDiffValidator_9", "fi-ap-opplugin");
        }
        return null;
    }

    /**
     * Maps bill number to a message for bills flagged OTHERBILLOCCUPY, listing the invoice
     * documents they share with other payable bills; the map is empty when nothing is flagged or
     * the operation has no name.
     */
    private Map<String, String> getInvoiceOccupyErrorMessage(Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap,
                                                             DynamicObject[] entities) {
        String operateKey = getOperateKey();
        Map<String, String> variableMap = this.getOption().getVariables();
        String invPks = variableMap.get("invPks");
        Map<String, String> invoiceOccupyErrorMessageMap = new HashMap<>(8);
        Set<String> otherApOccupyBillNos = notAdjustApBillMap.get(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY);
        String operateName = getOperateName();
        if (!ObjectUtils.isEmpty(otherApOccupyBillNos) && operateName != null) {
            // Reassigning the parameter narrows only the local array to the flagged bills; the
            // caller's array is unchanged.
            entities = Arrays.stream(entities).filter(bill -> otherApOccupyBillNos.contains(bill.getString("billno")))
                    .toArray(DynamicObject[]::new);
            if (ObjectUtils.isEmpty(entities)) {
                return new HashMap<>(8);
            }
            Set<Long> assignInvoiceIds = new HashSet<>(8);
            if ("assign".equals(operateKey) && !ObjectUtils.isEmpty(invPks)) {
                // For assign, the newly chosen invoice ids are included so that their occupancy is
                // checked as well.
                assignInvoiceIds.addAll(JSONObject.parseObject(invPks, List.class));
            }
            // Keyed by bill number; each value holds the numbers of invoice documents that other
            // payable bills also occupy.
            Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(entities, assignInvoiceIds);
            if ("submit".equals(operateKey) || "assignsave".equals(operateKey)) {
                for (DynamicObject finApBill : entities) {
                    Set<String> allInvoiceBillNos = moreOccupyFinMap.get(finApBill.getString("billno"));
                    if (allInvoiceBillNos == null || allInvoiceBillNos.size() < 1) {
                        continue;
                    }
                    String invNosStr;
                    // At most three numbers are shown, in the set's iteration order; for example,
                    // five numbers give the first three joined together, followed by "......".
                    if (allInvoiceBillNos.size() <= 3) {
                        invNosStr = String.join(" ,", allInvoiceBillNos);
                    } else {
                        List<String> tempInvNos = new ArrayList<>(allInvoiceBillNos).subList(0, 3);
                        invNosStr = String.join(" ,", tempInvNos) + "......";
                    }
                    invoiceOccupyErrorMessageMap.put(
                            finApBill.getString("billno"),
                            String.format(ResManager.loadKDString("“%1$s”失败。收票单“%2$s”同时被多张应付单占用，应付无法按发票自动调整。",
                                    "AdjustDiffValidator_11", "fi-ap-opplugin"), operateName, invNosStr));
                }
            } else if ("assign".equals(operateKey) && !ObjectUtils.isEmpty(invPks)) {
                // For assign, only the first flagged bill is reported, matching the single-bill
                // rule in preAdjustDiff.
                Set<String> allInvoiceBillNos = moreOccupyFinMap.get(entities[0].getString("billno"));
                if (allInvoiceBillNos == null || allInvoiceBillNos.size() < 1) {
                    return invoiceOccupyErrorMessageMap;
                }
                String invNosStr;
                if (allInvoiceBillNos.size() <= 3) {
                    invNosStr = String.join(",", allInvoiceBillNos);
                } else {
                    List<String> tempInvNos = new ArrayList<>(allInvoiceBillNos).subList(0, 3);
                    invNosStr = String.join(",", tempInvNos) + "......";
                }
                invoiceOccupyErrorMessageMap.put(
                        entities[0].getString("billno"),
                        String.format(ResManager.loadKDString("“%1$s”失败。收票单“%2$s”同时被多张应付单占用，应付无法按发票自动调整。",
                                "AdjustDiffValidator_11", "fi-ap-opplugin"), operateName, invNosStr));
            }
        }

        return invoiceOccupyErrorMessageMap;
    }

    /**
     * Must be called before validate for the flag to reach the service in preAdjustDiff.
     */
    public void setIgnoreSysParam(boolean ignoreSysParam) {
        isIgnoreSysParam = ignoreSysParam;
    }
}
