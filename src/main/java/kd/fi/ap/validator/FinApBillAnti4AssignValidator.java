/*
 * Blocks unaudit or unsubmit of payable bills when their invoice rows are tied up by assignment,
 * when a referenced collected invoice already has a voucher or is assigned to a payable bill, or
 * when unaudited invoice-replacement records exist. validate first loads every collected invoice
 * the entities reference, then checks each bill's invoice rows against the org parameter ap_033.
 * That parameter is cached per org in orgParamMap. The map's keys then scope both the query in
 * collectInvToValidator and the replacement-record lookup, so the first loop must finish before
 * either of them runs.
 */
package kd.fi.ap.validator;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Description 反审核指定应付单校验
 */
public class FinApBillAnti4AssignValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Cache of ap_033 per org id. A missing key means the value has not been fetched yet, so
        // each org is read only once.
        Map<Long, Boolean> orgParamMap = new HashMap<>(8);
        Map<Long, DynamicObject> collectInvoiceMap = getCollInvoices();

        List<Long> finApBillIds = new ArrayList<>(32);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            finApBillIds.add(info.getLong("id"));
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            String billStatus = info.getString("billstatus");
            // This org id also becomes a key of orgParamMap, which later limits the queries to the
            // orgs of the bills being processed.
            Long orgPk = info.getDynamicObject("org").getLong("id");
            Boolean param = orgParamMap.get(orgPk);
            if (param == null) {
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                orgParamMap.put(orgPk, param);
            }

            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                // Assigned-invoice rows block only when ap_033 is false for the bill's org and
                // billstatus is C. If the parameter is true, or the bill is in another status,
                // they pass.
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) && Boolean.FALSE.equals(param) && "C".equals(billStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在指定发票，请先取消指定。",
                            "FinApBillAnti4AssignOp_0", "fi-ap-opplugin", new Object[0]));
                }

                // Rows with source type ASSIGNFINAPBILL block regardless of status or parameter.
                // Each such row adds its own message, so two rows produce two identical messages.
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已被收票单指定，请先从收票单处取消指定。",
                            "FinApBillAnti4AssignOp_1", "fi-ap-opplugin", new Object[0]));
                }
            }
        }

        collectInvToValidator(orgParamMap, collectInvoiceMap);

        // Only key membership of the returned map is used; a bill whose id is a key has pending
        // replacement records.
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgParamMap.keySet(), finApBillIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (onTheWayBillIdsMap.containsKey(info.getLong("id"))) {
                // This finding is reported through addMessage, unlike the other checks, which use
                // addErrorMessage.
                this.addMessage(dataEntity, ResManager.loadKDString("操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。", "FinApBillAnti4AssignValidator_6", "fi-ap-opplugin", new Object[0]));
            }
        }
    }

    protected void collectInvToValidator(Map<Long, Boolean> orgParamMap, Map<Long, DynamicObject> collectInvoiceMap) {
        // Without collected invoices neither check below can fire, so the query is skipped.
        if (collectInvoiceMap.isEmpty()) {
            return;
        }

        // Finds payable bills in the same orgs whose invoice rows reference these collected
        // invoices with source type ASSIGNFINAPBILL. The invid of each match marks an invoice
        // already assigned to a payable bill.
        QFilter filter = new QFilter("org", "in", orgParamMap.keySet());
        filter.and(new QFilter("inventry.invid", "in", collectInvoiceMap.keySet()));
        filter.and(new QFilter("inventry.i_srctype", "in", InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue()));
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,inventry.invid", new QFilter[]{filter});

        Set<Long> assignFinApInvIds = new HashSet<>(16);
        for (DynamicObject finApBill : finApBills) {
            assignFinApInvIds.add(finApBill.getLong("inventry.invid"));
        }

        // The prefix has %1$s and %2$s placeholders, which are filled with the invoice code and
        // number after the reason text is appended. Its wording depends on whether the operation
        // key is unsubmit.
        String errorPrefix =
                "unsubmit".equals(this.getOperateKey()) ?
                        ResManager.loadKDString("撤销失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                                "FinApBillAnti4AssignValidator_0", "fi-ap-opplugin", new Object[0]) :
                        ResManager.loadKDString("反审核失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                                "FinApBillAnti4AssignValidator_1", "fi-ap-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject apBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = apBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                long invId = invRow.getLong("invid");
                DynamicObject collectInvoice = collectInvoiceMap.get(invId);
                // The voucher check runs first, and continue skips the assignment check, so a row
                // gets at most one of these two messages.
                if (collectInvoice != null && collectInvoice.getBoolean("isvoucher")) {
                    String errorMessage = errorPrefix + ResManager.loadKDString("收票单已生成凭证，不允许操作",
                            "FinApBillAnti4AssignValidator_5", "fi-ap-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, String.format(errorMessage,
                            invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                    continue;
                }

                // 收票单已“指定应付”不能反审核
                if ((InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))
                        || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(invRow.getString("i_srctype")))
                        && collectInvoice != null && assignFinApInvIds.contains(invId)) {
                    String errorMessage = errorPrefix + ResManager.loadKDString("收票单已“指定应付”不能反审核，请先取消指定。",
                            "FinApBillAnti4AssignValidator_3", "fi-ap-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, String.format(errorMessage,
                            invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                }
            }
        }
    }

    /**
     * Gathers invoice ids from rows whose source type is in the set returned by
     * InvoiceHelper.getCollectInvoiceSrcTypeEnums(true). It loads those ap_invoice records in one
     * query and maps them by id, so collectInvToValidator can look up each row's invid directly.
     */
    private Map<Long, DynamicObject> getCollInvoices() {
        Set<Long> allCollectInvoiceIds = new HashSet<>(16);
        Set<String> collectInvoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                if (collectInvoiceSrcTypeEnums.contains(iSrcType)) {
                    allCollectInvoiceIds.add(invRow.getLong("invid"));
                }
            }
        }

        // Returns an empty map without querying when no row has a collected-invoice source type.
        if (allCollectInvoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }

        DynamicObject[] allCollectInvoice = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,pricetaxtotal,isvoucher",
                new QFilter[]{new QFilter("id", "in", allCollectInvoiceIds)});
        return Arrays.stream(allCollectInvoice).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }
}
