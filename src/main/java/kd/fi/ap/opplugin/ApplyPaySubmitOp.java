/*
 * Runs the submit of payment-application bills. Before the transaction it defaults the source type
 * and repairs base amounts. Inside the transaction it repairs bill data and runs a payment-control
 * service. After the transaction it drops the appended-amount cache that ApplyPaySaveOp writes,
 * but only for bills with many entries. onPreparePropertys loads the fields these steps need,
 * including the amount validator's fields when the same system parameter turns that validator on.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.helper.ApplyPayBillHelper;
import kd.fi.ap.validator.ApplyPayExpayDateValidator;
import kd.fi.ap.validator.ApplyPaySubmit4RedRowValidator;
import kd.fi.ap.validator.ApplyPaySubmitAmountValidator;
import kd.fi.ap.validator.ApplyPaySubmitBaseAmtValidator;
import kd.fi.ap.validator.FinApBillLockSettleCheckValidatorFromHeader;
import kd.fi.ap.validator.PayApplyInvoiceValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

/**
 * 付款申请单提交
 */
public class ApplyPaySubmitOp extends ArapBaseOp {

    // 分录行数超过此值时清理追加金额缓存
    private static final int rowCountOneBatch = 2000;
    private static final Log logger = LogFactory.getLog(ApplyPaySubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("ApplyPaySubmitOp.onAddValidators start");

        // The same parameter adds this validator's required fields in onPreparePropertys, so the
        // two checks must change together to keep the validator's fields loaded whenever it is
        // added.
        if (SystemParameterHelper.isForceValidateAmt()) {
            // 付款申请单-提交检查申请金额
            ApplyPaySubmitAmountValidator applyAmountValidator = new ApplyPaySubmitAmountValidator();
            e.addValidator(applyAmountValidator);
        }
        //付款申请单-负数校验
        e.addValidator(new ApplyPaySubmit4RedRowValidator());
        // 供应商暂停付款校验
        e.addValidator(new SupplierPayHoldValidator());
        // 基础资料生效状态校验器
        e.addValidator(new BaseDataEnableValidator());
        // 必录项校验
        MustInputValidator mustInputValidator = new MustInputValidator();
        e.addValidator(mustInputValidator);
        //付款申请单期望付款日期校验
        ApplyPayExpayDateValidator applyPayExpayDateValidator = new ApplyPayExpayDateValidator();
        e.addValidator(applyPayExpayDateValidator);
        //付款申请单超付校验
        e.addValidator(new PayApplyExcessValidator());
        //付款申请单发票校验
        e.addValidator(new PayApplyInvoiceValidator());
        // 本位币金额校验
        ApplyPaySubmitBaseAmtValidator baseAmtValidator = new ApplyPaySubmitBaseAmtValidator();
        e.addValidator(baseAmtValidator);
        //结算锁定校验
        FinApBillLockSettleCheckValidatorFromHeader finApBillLockSettleCheckValidator = new FinApBillLockSettleCheckValidatorFromHeader();
        e.addValidator(finApBillLockSettleCheckValidator);
        logger.info("ApplyPaySubmitOp.onAddValidators end");
    }

    /**
     * 操作事务之前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction start");
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // 有来源单据但未设置单据来源类型时，设为自动生成
            if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))) {
                data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
        }
        // Base amounts are repaired for every bill, after the source type is defaulted and before
        // the transaction begins.
        ApplyPayBillHelper.repairPayApplyBaseAmt(datas);
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction end");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.beginOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        // Bill data is repaired before the control service runs, so the service receives the
        // repaired entities.
        ArApDataRepairHelper.repairPayApplyDatas(entities);

        // 控付执行器
        try (TraceSpan span = Tracer.create("paymentsecurity", "beginOperationTransaction")) {
            // The service call runs inside a trace span named paymentsecurity, which
            // try-with-resources closes even when the call throws; the code string and the null
            // argument are passed as they are.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0079", null, entities);
        }
        logger.info("ApplyPaySubmitOp.beginOperationTransaction end");
    }

    /**
     * 操作事务之后
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction start");
        // Cache removal happens only once the transaction is over, not inside it.
        removeCache(e.getDataEntities());
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction end");
    }

    /**
     * Removes the appendentryrows entry keyed by bill id, where ApplyPaySaveOp.appendHeadAmt keeps
     * running header totals, only when the bill has more entries than rowCountOneBatch. Example:
     * 2000 entries keep the cache entry, while 2001 remove it.
     */
    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * 声明操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields listed here serve the validators and helpers above; the forced amount
        // validator's own fields are added at the end only under its system parameter.
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");// 申请金额
        lst.add("approvalamount");
        lst.add("paystatus");// 付款状态
        lst.add("billstatus");
        lst.add("e_paidamt");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("e_applyamount");
        lst.add("e_approvedseleamt");
        lst.add("imageno");
        lst.add("applyorg");
        lst.add("creator");
        lst.add("modifier");
        lst.add("createtime");
        lst.add("modifytime");

        lst.add("settleorg");
        lst.add("e_expaydate");
        lst.add("applydate");

        lst.add("appseleamount");
        lst.add("aprseleamount");
        lst.add("e_payamount");
        lst.add("e_appseleamount");
        lst.add("e_approvedamt");
        lst.add("entry.seq");
        lst.add("entry_lk");
        lst.add("e_corebilltype");
        lst.add("e_corebillno");
        lst.add("e_corebillid");
        lst.add("e_corebillentryid");
        lst.add("e_corebillentryseq");
        lst.add("billsrctype");
        lst.add("e_costcenter");
        lst.add("exchangerate");
        lst.add("paycurrency");
        lst.add("settlecurrency");
        lst.add("exratetable");
        lst.add("e_asstacttype");
        lst.add("e_asstact");
        lst.add("entry_lk_sbillid");
        lst.add("entry_lk_sid");
        lst.add("entry.e_paymenttype");
        lst.add("inventry.i_srctype");
        lst.add("inventry.invid");
        lst.add("inventry.i_serialno");
        lst.add("entry.e_paymenttype");
        lst.add("entry.e_asstacttype");
        lst.add("entry.e_approvedseleamt");
        lst.add("entry.e_asstact");
        lst.add("isprepayinvoice");
        lst.add("sourcebilltype");
        lst.add("aprseleamount");
        lst.add("billstatus");
        lst.add("settleorg");
        lst.add("settlecurrency");
        lst.add("billtype");
        lst.add("i_asstactname");
        lst.add("inventry.seq");
        lst.add("entry.profitcenter");
        lst.add("entry.cprofitcenter");
        if (SystemParameterHelper.isForceValidateAmt()) {
            lst.addAll(ApplyPaySubmitAmountValidator.getRequiredFields());
        }
        // Added unconditionally, because repairPayApplyBaseAmt runs on every submit.
        lst.addAll(ApplyPayBillHelper.getApplyPayBaseAmtSelector());
    }


}
