/*
 * Prepares payment-application bills for saving. Before the transaction it fills assistant account
 * information for imported bills and repairs base-currency amounts. Inside the transaction it can
 * accumulate header amounts across appended saves, and it then repairs the bill data. The running
 * totals live in a config cache keyed by bill id, and ApplyPaySubmitOp removes that cache entry
 * after submit for bills with many entries.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.helper.ApplyPayBillHelper;
import kd.fi.ap.validator.FinApBillLockSettleCheckValidatorFromHeader;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.AsstactInfoImportHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;

public class ApplyPaySaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(ApplyPaySaveOp.class);


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("ApplyPaySaveOp.onAddValidators start");
        // 基础资料生效状态校验器
        e.addValidator(new BaseDataEnableValidator());
        //结算锁定校验
        FinApBillLockSettleCheckValidatorFromHeader finApBillLockSettleCheckValidator = new FinApBillLockSettleCheckValidatorFromHeader();
        e.addValidator(finApBillLockSettleCheckValidator);
        logger.info("ApplyPaySaveOp.onAddValidators end");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("ApplyPaySaveOp.beforeExecuteOperationTransaction start");

        DynamicObject[] datas = e.getDataEntities();
        // Only the first bill's source type is read, so the whole batch is treated by that bill's
        // type.
        String billSrctype = datas[0].getString("billsrctype");
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
            AsstactInfoImportHelper.setAsstactInfo4PayApply(datas);
        }
        // Runs for every save, imported or not, before the transaction begins.
        ApplyPayBillHelper.repairPayApplyBaseAmt(datas);
        logger.info("ApplyPaySaveOp.beforeExecuteOperationTransaction end");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);// 事务开始之后
        // Header amounts are accumulated before the data repair, so the repair works on the
        // running totals and not on this save's amounts alone.
        DynamicObject[] entities = e.getDataEntities();
        logger.info("ApplyPaySaveOp.beginOperationTransaction appendHeadAmt start");
        //通过配置缓存累加单据头金额
        appendHeadAmt(entities);
        logger.info("ApplyPaySaveOp.beginOperationTransaction appendHeadAmt end");
        //修复付款申请单数据
        ArApDataRepairHelper.repairPayApplyDatas(entities);
        logger.info("ApplyPaySaveOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);// 事务结束之前


    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Covers the amount, status and entry fields that the helpers and appendHeadAmt read; the
        // base-amount selector comes from ApplyPayBillHelper so it matches what
        // repairPayApplyBaseAmt needs.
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
        lst.add("settleorg");
        lst.add("entry_lk_sbillid");
        lst.add("entry.e_asstact");
        lst.add("entry.e_assacct");
        lst.add("entry.e_bebank");
        lst.add("entry.e_settlementtype");
        lst.add("entry.e_asstacttype");
        lst.add("billsrctype");// 单据来源类型
        lst.add("exchangerate");//汇率
        lst.add("applyamount");//申请金额
        lst.add("appseleamount");//申请金额(本位币)
        lst.add("aprseleamount");
        lst.add("e_appseleamount");
        lst.add("e_approvedamt");
        lst.addAll(ApplyPayBillHelper.getApplyPayBaseAmtSelector());
    }


    /**
     * Static, so one lock is shared by every instance of this plugin in the process, not one per
     * operation.
     */
    private static final ReentrantLock lock = new ReentrantLock();//串行化配置缓存的读取与回写
    /**
     * These four header amounts are accumulated and cached; adding a field here changes both what
     * is added to the header and what is written back.
     */
    private final String[] fieldKeys = new String[]{"applyamount", "appseleamount", "approvalamount", "aprseleamount"};

    /**
     * 累加单据头金额
     *
     * @param datas 业务数据
     */
    private void appendHeadAmt(DynamicObject[] datas) {

        // Runs only when the bos_save_appendentryrows variable is the string true; otherwise
        // header amounts stay as loaded and the cache is not touched.
        Map<String, String> paramMap = getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if ("true".equals(isAppend)) {
            try {   //打开锁
                lock.lock();
                for (DynamicObject data : datas) {
                    // The cache value is the JSON of the previous totals, and with none the header
                    // is unchanged and only the cache is written. Example: a first save with
                    // applyamount 100 stores 100; a following appended save with 50 makes the
                    // header 150 and stores 150.
                    String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                    Map<String, BigDecimal> amtMap = new HashMap<>(16);
                    if (amtJson != null) {
                        //有值,就直接去反序列化数据
                        amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                        //遍历字段,追加到单据头上
                        for (String fieldKey : fieldKeys) {
                            // A field that is absent from the cached map adds zero.
                            data.set(fieldKey, data.getBigDecimal(fieldKey).add(amtMap.getOrDefault(fieldKey, BigDecimal.ZERO)));
                        }
                    }
                    //用当前单据头金额刷新amtMap
                    buildAmtMap(amtMap, data);
                    //回写配置缓存
                    ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
                }

            } finally {
                //关闭锁
                lock.unlock();
            }
        }
    }

    /**
     * 构建amtMap
     *
     * @param amtMap amtMap
     * @param data   业务数据
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        // Overwrites instead of adding, so the cache always holds the latest running totals and
        // never increments.
        for (String fieldKey : fieldKeys) {
            amtMap.put(fieldKey, data.getBigDecimal(fieldKey));
        }
    }


}
