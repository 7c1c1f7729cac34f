/*
 * Runs the AP invoice submit operation and is marked @SdkDeprecated. It registers the submit,
 * price, source-collect, base-data and must-input validators, plus an amount validator when the
 * system parameter forces it, and widens the loaded field list. Inside the transaction it repairs
 * invoice data and keeps the invoicetypef7 reference and the invoicetype text consistent in both
 * directions. At the end of the transaction it may register an invoice image pull and runs a
 * business-amount tolerance check. After the transaction it removes the appendentryrows cache of
 * invoices that have more than rowCountOneBatch entry rows.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.validator.BillToleranceValidator;
import kd.fi.ap.validator.FinApInvoiceSubmitAmountValidator;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceSubmitValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvoiceSubmitOp extends ArapBaseOp {

    private static Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    /**
     * This is the entry-row threshold used by removeCache, and the comparison is strict. An
     * invoice with 2000 rows keeps its appendentryrows cache entry, while one with 2001 rows has
     * it removed.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The submit validator is bound to the ap_invoice entity key before it is registered.
        InvoiceSubmitValidator v = new InvoiceSubmitValidator();
        v.setEntityKey("ap_invoice");
        e.addValidator(v);
        e.addValidator(new BillPriceValidator());
        e.addValidator(new InvoiceSrcCollectValidator());

        // FinApInvoiceSubmitAmountValidator is added only when
        // SystemParameterHelper.isForceValidateAmt() returns true.
        if(SystemParameterHelper.isForceValidateAmt()){
            e.addValidator(new FinApInvoiceSubmitAmountValidator());
        }
        e.addValidator(new BaseDataEnableValidator());//基础资料可用性校验
        e.addValidator(new MustInputValidator());//非空校验器
        // The superclass is called last, so the validators added here come before any added by
        // ArapBaseOp.
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("buyer");
        list.add("asstact");
        list.add("invoicetype");
        list.add("pricetaxtotal");
        list.add("asstacttype");
        list.add("entry");
        list.add("material");
        list.add("quantity");
        list.add("measureunit");
        list.add("expenseitem");
        list.add("invoiceno");
        list.add("asstactname");
        list.add("expense");
        list.add("imageno");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");
        list.add("org");
        list.add("billno");
        list.add("creator");
        list.add("modifier");
        list.add("createtime");
        list.add("modifytime");
        list.add("ispresent");
        list.add("price");
        list.add("e_tax");
        list.add("e_amount");
        list.add("serialno");
        list.add("quantity");
        list.add("discountamt");
        list.add("e_pricetaxtotal");
        list.add("isreffin");
        list.add("sourcebillid");
        list.add("sourcebilltype");
        list.add("buyertin");
        list.add("corebillno");
        list.add("corebillid");
        list.add("corebillentryseq");
        list.add("corebillentryid");
        list.add("e_relatedamt");
        list.add("e_unrelatedamt");
        list.add("unrelatedamt");
        list.add("e_unmatchamt");
        list.add("unmatchamt");
        list.add("billstatus");
        list.add("basecurrency");
        list.add("e_amountbase");
        list.add("discountamt");
        list.add("discountlocalamt");
        list.add("e_pricetaxtotalbase");
        list.add("pricetaxtotalbase");
        list.add("amount");
        list.add("amountbase");
        list.add("exchangerate");
        list.add("entry.seq");
        list.add("e_relatedamt");
        list.add("currency");
        list.add("receivablessupp");
        list.add("exratetable");
        list.add("invoicetypef7");
        list.add("invoicetypef7.number");
        list.add("tax");
        list.add("businesssource");
    }

    /**
     * Only delegates to the superclass; no logic of its own.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceSubmitOp beginOperationTransaction begin .");
        DynamicObject[] invs=e.getDataEntities();
        // Data repair runs before the invoice-type sync, so the sync reads the repaired values.
        ArApDataRepairHelper.repairApInvoiceDatas(invs);
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for(DynamicObject inv : invs) {
            Object invoicetype = inv.get("invoicetypef7");
            // A missing reference, or an id of 0L, is filled from the text type through the
            // type-number map. An unknown type number maps to 0L, and computeIfAbsent also stores
            // that 0L in the returned map.
            if (invoicetype == null || invoicetype.equals(0L)) {
                String invoicetypeStr = inv.getString("invoicetype");
                Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetypeStr), v -> 0L);
                inv.set("invoicetypef7", pk);
            } else if (invoicetype instanceof DynamicObject) {
                String number = ((DynamicObject) invoicetype).getString("number");
                String value = InvoiceType.getValue(number);
                if (value == null) {
                    value = number;
                }
                inv.set("invoicetype", value);
            }
        }
        logger.info("InvoiceSubmitOp beginOperationTransaction end .");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The image pull is registered before BillToleranceValidator.busAmtValidator checks the
        // business amounts of the same entities.
        pullInvImage(dataEntities);
        BillToleranceValidator.busAmtValidator(dataEntities);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The cache is removed only after the transaction part of the operation has finished.
        removeCache(e.getDataEntities());
    }

    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Only invoices whose entry collection is larger than rowCountOneBatch have their
            // appendentryrows entry removed. The key is the same invoice id that InvoiceSaveOp
            // writes.
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * 满足配置条件时，拍平入参并注册拉取发票影像的服务。
     * @param dataEntities - 数据包
     */
    private void pullInvImage(DynamicObject[] dataEntities) {
        // The pull runs when ErStdConfig's invoicecloud.invoicecloudxh is exactly "false" or
        // StdConfig's pullimagexh is exactly "true". Any other value, including an absent one,
        // skips the whole method.
        if ("false".equals(ErStdConfig.get("invoicecloud.invoicecloudxh")) || "true".equals(StdConfig.get("pullimagexh"))) {
            List<Object> invoiceIds = new ArrayList<>(64);
            List<Object> invNoAndCodes = new ArrayList<>(64);

            for (DynamicObject invoice : dataEntities) {
                if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                    invoiceIds.add(invoice.getPkValue());
                    invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
                }
            }
            logger.info("InvoiceSubmitOp pullInvImage invoiceIds : " + invoiceIds);
            if (ObjectUtils.isEmpty(invoiceIds)) {
                return;
            }
            CommonParam param = new CommonParam();
            param.put("invoiceIds", invoiceIds);

            // The option variable is read under the key "finBillno" and stored under "finBillNo".
            // If the option has no such variable, the stored value is null.
            param.put("finBillNo", this.getOption().getVariables().get("finBillno"));
            // A new global long id is generated on every call, so each registration carries its
            // own unique key.
            param.put("uniquekey", DB.genGlobalLongId());
            param.put("invNoAndCodes", invNoAndCodes);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_pullinvimage", null, "fi", "ap", "ApInvoicePullImageECService", param, "", invoiceIds);
        }
    }

}
