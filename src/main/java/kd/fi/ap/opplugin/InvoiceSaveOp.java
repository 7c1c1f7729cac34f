/*
 * Runs the AP invoice save operation. It registers price and base-data validators, plus the
 * invoice-save validator unless consolidated invoicing is active, and adds fields to the load
 * list. Inside the transaction it first accumulates header amounts, then repairs invoice data and
 * sets amount precision. Accumulation runs only when the save option bos_save_appendentryrows is
 * "true": each invoice id keeps its running header totals in ConfigCache under "appendentryrows",
 * and every append save adds the cached totals to its own amounts and writes the sum back (a
 * rolled-back save puts the earlier totals back). When
 * the transaction ends, invoices that have a serialno get an "updatecloud" request registered
 * through ECServiceHelper.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.validator.InvoiceSaveValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.invcloud.ConsolidatedInvoiceHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.validator.BillPriceValidator;

public class InvoiceSaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(InvoiceSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillPriceValidator());
        e.addValidator(new BaseDataEnableValidator());
        // InvoiceSaveValidator is added only when ConsolidatedInvoiceHelper reports that
        // consolidated invoicing does not apply; the price and base-data validators are always
        // added.
        if (!ConsolidatedInvoiceHelper.isConsolidatedInvoice()) {
            e.addValidator(new InvoiceSaveValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceSaveOp beginOperationTransaction begin .");
        DynamicObject[] invoices = e.getDataEntities();
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt start");
        // Accumulation runs first, so the data repair and the precision setting both work on the
        // header amounts that already include the earlier appended rows.
        this.appendHeadAmt(invoices);
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt end");
        logger.info("InvoiceSaveOp.beginOperationTransaction repairApInvoiceDatas start");
        ArApDataRepairHelper.repairApInvoiceDatas(invoices);
        logger.info("InvoiceSaveOp.beginOperationTransaction repairApInvoiceDatas end");
        logger.info("InvoiceSaveOp.beginOperationTransaction batchSetPrecision start");
        ArapAmountPropHelper.batchSetPrecision(invoices);
        logger.info("InvoiceSaveOp.beginOperationTransaction batchSetPrecision end");
        logger.info("InvoiceSaveOp beginOperationTransaction end .");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("InvoiceSaveOp endOperationTransaction begin .");
        // 发票真伪码不为空的发票，需更新发票云
        DynamicObject[] dataEntities = e.getDataEntities();
        updateInvoiceCloud(dataEntities);
        logger.info("InvoiceSaveOp endOperationTransaction end .");
    }



    /**
     * Selects only invoices whose serialno is non-empty and builds two parallel lists, where index
     * i of both refers to the same invoice. For invoiceno "123" and invoicecode "456" the second
     * list gets "123_456". A null part becomes the text "null" through string concatenation.
     */
    private void updateInvoiceCloud(DynamicObject[] dataEntities) {
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);

        for (DynamicObject invoice : dataEntities) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoiceIds.add(invoice.getPkValue());
                invNoAndCodes.add(invoice.getString("invoiceno")+"_"+invoice.getString("invoicecode"));
            }
        }
        logger.info("InvoiceSaveOp updateInvoiceCloud invoiceIds : " + invoiceIds);
        // If no invoice in the batch has a serialno, no service is registered.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "updatecloud");
        // The invoice ids are passed twice, once inside the parameter map and once as the business
        // ids of the registration.
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_employinvcloud", null, "fi", "ap", "ApInvoiceUpdateCloudECService", param, "", invoiceIds);
    }

    /**
     * The lock is static, so every instance of this plugin in the same JVM shares it. It
     * serializes the read, add and write-back of the appendentryrows cache entries.
     */
    private final static ReentrantLock lock = new ReentrantLock();//重入锁

    /**
     * These are the header amount fields that appendHeadAmt adds to and caches. Each one is read
     * with getBigDecimal and must therefore hold a decimal value.
     */
    private final String[] fieldKeys = new String[]{"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "unrelatedamt", "unmatchamt"};

    /**
     * The cached totals each invoice id had before this save changed them (null when it had none),
     * so a rollback can put them back.
     */
    private final Map<String, String> amtJsonsBefore = new HashMap<>(16);

    private void appendHeadAmt(DynamicObject[] datas) {
        Map<String, String> paramMap = this.getOption().getVariables();
        // The option variable is a string, so only the exact text "true" turns accumulation on.
        String isAppend = paramMap.get("bos_save_appendentryrows");
        // 追加分录行保存时，表头金额累加缓存中已保存的分录行金额
        if ("true".equals(isAppend)) {
            try {
                // The lock is taken inside the try block and released in finally, so an exception
                // thrown while processing an invoice still frees it for other saves.
                lock.lock();
                for (DynamicObject data : datas) {
                    // The cache is keyed by the invoice id. A null result means no earlier append
                    // save for this invoice, so the current amounts are used unchanged and become
                    // the first cached totals.
                    String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                    amtJsonsBefore.put(data.getString("id"), amtJson);
                    Map<String, BigDecimal> amtMap = new HashMap<>(16);
                    // 草稿列表缓存的分录行值，首次保存时没有值，不需要累加
                    if (amtJson != null) {
                        amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                        for (String fieldKey : this.fieldKeys) {
                            // Example: cached amount is 100 and this save carries 40, so the
                            // header amount becomes 140. Afterwards buildAmtMap caches 140, and a
                            // following append save of 25 yields 165. A field that is missing from
                            // the cached map adds zero.
                            data.set(fieldKey, data.getBigDecimal(fieldKey).add(amtMap.getOrDefault(fieldKey, BigDecimal.ZERO)));
                        }
                    }
                    // 保存字段值到amtMap
                    this.buildAmtMap(amtMap, data);
                    // 保存缓存
                    ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 事务回滚时，缓存恢复为本次保存前的值
        amtJsonsBefore.forEach((id, amtJson) -> {
            if (amtJson == null) {
                ConfigCache.remove("appendentryrows", id);
            } else {
                ConfigCache.put("appendentryrows", id, amtJson);
            }
        });
    }

    /**
     * Overwrites every amount key with the header's current value. Because this runs after the
     * addition, the cache always stores the accumulated total and never the amount of the single
     * save.
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        for (String fieldKey : this.fieldKeys) {
            amtMap.put(fieldKey, data.getBigDecimal(fieldKey));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the header amount fields used by appendHeadAmt and the serialno that
        // updateInvoiceCloud checks, together with entry fields, so they are loaded for this
        // plugin and its validators.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("billno");
        keys.add("imageno");
        keys.add("creator");
        keys.add("modifier");
        keys.add("createtime");
        keys.add("modifytime");
        keys.add("ispresent");
        keys.add("price");
        keys.add("serialno");
        keys.add("buyertin");
        keys.add("isincludetax");
        keys.add("entry.corebilltype");
        keys.add("entry.corebillno");
        keys.add("entry.corebillentryseq");
        keys.add("e_relatedamt");
        keys.add("entry.e_inventryseq");
        keys.add("currency");
        keys.add("pricetaxtotal");
        keys.add("unrelatedamt");
        keys.add("e_pricetaxtotal");
        keys.add("exchangerate");
        keys.add("e_unrelatedamt");
        keys.add("pricetaxtotalbase");
        keys.add("amountbase");
        keys.add("amount");
        keys.add("e_amountbase");
        keys.add("e_amount");
        keys.add("discountlocalamt");
        keys.add("discountamt");
        keys.add("e_pricetaxtotalbase");
        keys.add("invoicestatus");
        keys.add("tax");
        keys.add("e_tax");
        keys.add("businesssource");
        keys.add("asstact");
    }
}
