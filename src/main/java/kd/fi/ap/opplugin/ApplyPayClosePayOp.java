/*
 * Closes payment-application bills at the end of the operation transaction, either as a whole bill
 * or for the entry rows selected. endOperationTransaction first takes a mutex on the bill ids. It
 * then sets entry close status and bill status from the optional selectrows variable and marks
 * unpaid, fully closed bills as not requiring payment. Next it saves the bills, runs the savewb
 * operation and hands invoice rows of fully closed, unpaid bills to the invoice-row delete
 * service. The validators added in onAddValidators run first, and onPreparePropertys lists the
 * fields these steps read and write.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.ap.validator.ApplyPayClosePayValidator;
import kd.fi.ap.validator.ApplyPayManualCloseValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayClosePayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ApplyPayClosePayOp.class);

    /**
     * 插件初始化
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
    }

    /**
     * 声明操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Every field read or written later, such as e_closestatus, e_paidamt and inventry.invid,
        // is added here so that the entities reaching endOperationTransaction carry it.
        List<String> lst = e.getFieldKeys();
        lst.add("exchangerate");// 汇率
        lst.add("applyamount");// 申请金额
        lst.add("approvalamount");
        lst.add("paystatus");// 付款状态
        lst.add("billstatus");
        lst.add("e_paidamt");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("e_corebillid");
        lst.add("e_corebillentryid");
        lst.add("e_approvedamt");
        lst.add("e_approvedseleamt");
        lst.add("lockedamt");// 锁定金额
        lst.add("settleorg");
        lst.add("e_closestatus");
        lst.add("isprepayinvoice");
        lst.add("inventry.i_srctype");
        lst.add("inventry.invid");
        lst.add("entry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        ApplyPayClosePayValidator validator = new ApplyPayClosePayValidator();
        args.addValidator(validator);
        //手动关闭校验
        args.addValidator(new ApplyPayManualCloseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        super.beforeExecuteOperationTransaction(args);// 事务开始之前

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // The same id set is locked here and released in the finally block, so both calls must
        // receive it.
        Set<Long> applyBillIds = Arrays.stream(entities).map(bill -> {
            return bill.getLong("id");
        }).collect(Collectors.toSet());
        // Takes the closepay mutex on every bill before any change, with the given message for
        // when it cannot be taken; the finally block always releases it.
        MutexLockHelper.requireMutex("ap_payapply", applyBillIds, "closepay",
                ResManager.loadKDString("并发冲突，付款申请单申请互斥锁失败，稍后再试。", "ApplyPayClosePayOp_0", "fi-ap-opplugin"));
        try {
            Map<String, String> paramMap = getOption().getVariables();
            String selectrows = paramMap.get("selectrows");
            logger.info("selectrows:" + selectrows);
            for (DynamicObject appBill : entities) {
                DynamicObjectCollection entrys = appBill.getDynamicObjectCollection("entry");
                // Without a selectrows variable the whole bill is closed: status D, and every
                // entry is set to B.
                if (ObjectUtils.isEmpty(selectrows)) {
                    appBill.set("billstatus", "D");
                    for (DynamicObject entry : entrys) {
                        entry.set("e_closestatus", "B");
                    }
                } else {
                    // selectrows is a JSON list of entry ids, and only those rows are closed.
                    // Example: rows 1, 2 and 3 are open and selectrows is [1,2], so rows 1 and 2
                    // become B, row 3 stays A and the bill becomes E; with [1,2,3] the bill stays
                    // D.
                    List<Long> selectrowList = (List<Long>) SerializationUtils.fromJsonString(selectrows, List.class);
                    appBill.set("billstatus", "D");
                    for (DynamicObject entry : entrys) {
                        if (selectrowList.contains(entry.getLong("id"))) {
                            entry.set("e_closestatus", "B");
                        }
                        // This check follows the close of the same row, so a row just set to B
                        // never keeps the bill at E.
                        if ("A".equals(entry.getString("e_closestatus"))) {
                            appBill.set("billstatus", "E");
                        }
                    }
                }
                String payStatus = appBill.getString("paystatus");
                String billstatus = appBill.getString("billstatus");
                // Only a bill that is fully closed and still unpaid moves to not-required; a
                // partly closed bill (E), or one with any other payment status, keeps its payment
                // status.
                if (ApplypaystatusEnum.Unpaid.getValue().equals(payStatus) && "D".equals(billstatus)) {
                    appBill.set("paystatus", ApplypaystatusEnum.Norequired.getValue());
                }
            }

            if (EmptyUtils.isNotEmpty(entities)) {
                // The new statuses are saved first, then savewb runs on the same ids with
                // mutex_writeback false; assertResult raises a failed result before any invoice is
                // released.
                SaveServiceHelper.save(entities);
                Object[] ids = Arrays.stream(entities).map(DataEntityBase::getPkValue).toArray(Object[]::new);
                OperateOption option = OperateOption.create();
                option.setVariableValue("mutex_writeback", "false");
                OperationResult saveResult =
                        OperationServiceHelper.executeOperate("savewb", "ap_payapply", ids, option);
                OperationHelper.assertResult(saveResult);
            }
            // Runs inside the lock after saving, so it reads the final billstatus set above for
            // each bill.
            releaseInvoice(entities);
        } finally {
            MutexLockHelper.batchRelease("ap_payapply", applyBillIds, "closepay");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);// 事务结束之后
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);// 事务开始之后
    }

    /**
     * Maps each qualifying bill id to the invoice ids on its invoice rows, then calls the delete
     * service with billClose set; it returns without calling the service when no bill qualifies.
     */
    private void releaseInvoice(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);
        for (DynamicObject applyBill : dataEntities) {
            if (!"D".equals(applyBill.getString("billstatus"))) {
                // 不是整单关闭
                continue;
            }
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // A bill is skipped when any entry has a nonzero paid amount. Example: paid amounts 0,
            // 0 and 50 give a count of 1, so that bill's invoices are left alone.
            long payRowNumber = entry.stream().filter(applyRow -> applyRow.getBigDecimal("e_paidamt").compareTo(BigDecimal.ZERO) != 0).count();
            if (payRowNumber != 0) {
                continue;
            }
            Long applyId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // A bill with no invoice rows never gets a map entry, and the set keeps a repeated
                // invoice id on one bill only once.
                Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                deleteInvoiceIds.add(invRow.getLong("invid"));
                apply4InvoiceMap.put(applyId, deleteInvoiceIds);
            }
        }
        if (apply4InvoiceMap.isEmpty()) {
            return;
        }
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam.setBillClose(true).setBill4InvoiceMap(apply4InvoiceMap);
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }


}
