/*
 * Validates that every received invoice referenced by a batch of invoice match records may still
 * take part in matching, and that the values copied onto each record still agree with the stored
 * invoice. It first loads all referenced invoices at once and finds those tied to other match
 * records or to in-transit replacement requests. From this it builds one combined eligibility
 * message per failing invoice. It then walks each record's invoice rows, reports those messages,
 * and compares organisation, currency, supplier type, supplier and amounts against either the
 * invoice header or the linked invoice entry, depending on the record's match mode.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;

/**
 * [发票匹配]发票可用校验
 * 校验：
 * 1. 收票单单据状态为“已审核”，发票状态为空/正常/部分红冲。
 * 2. 未关联金额=价税合计。
 * 3. 收票单已被其他发票匹配记录关联，则校验不通过。
 * 4. 收票单存在在途换票申请，则校验不通过。
 * 5. 总额匹配：收票单的组织、结算币、供应商类型、供应商、不含税金额、税额、价税合计与匹配记录不一致则报错。
 * 6. 明细匹配：收票单明细的组织、结算币、供应商类型、供应商、数量、基本数量、税额、不含税金额、价税合计与匹配记录不一致则报错。
 */
public class InvoiceEnableValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        // Each invoice id maps to the record of the batch that references it.
        Map<Long, Long> invId2RecordId = new HashMap<>(2);

        //获取所有收票单id
        Set<Long> invIds = new HashSet<>(2);
        // Ids from every record go into one set so the load and the queries below each run once
        // for the whole batch; duplicate ids collapse.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            // 收票单
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
                invId2RecordId.put(invRow.getLong("id_i"), matchRecord.getLong("id"));
            }
        }
        // 加载收票单数据
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id,billno,billstatus,ismatched,invoicestatus,org,currency,asstacttype,receivablessupp,amount,tax,pricetaxtotal,entry.id,entry.e_unrelatedamt,entry.e_pricetaxtotal,entry.e_amount,entry.e_tax,entry.quantity,entry.e_baseunitqty",
                new QFilter[]{new QFilter("id", "in", invIds)});
        // 收票单是否存在发票匹配
        Set<Long> matchedInvIds = new HashSet<>(2);
        // Any match record other than the batch's record for that invoice marks the invoice as
        // already matched, so a record's own rows do not count.
        DynamicObjectCollection matchedRecords = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(),
                "id,invoice_e.id_i",
                new QFilter[]{new QFilter("invoice_e.id_i", "in", invIds)});
        for (DynamicObject matchedRecord : matchedRecords) {
            if (matchedRecord.getLong("id") != invId2RecordId.get(matchedRecord.getLong("invoice_e.id_i"))) {
                matchedInvIds.add(matchedRecord.getLong("invoice_e.id_i"));
            }
        }
        // 收票单是否存在换票申领
        Set<Long> orgIds = new HashSet<>(2);
        // The organisations of the loaded invoices scope the in-transit replacement lookup. The
        // code only checks whether an invoice id appears as a key of the returned map.
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org.id"));
        }
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList<>(invIds));

        // 收集信息
        Map<Long, String> checkedInvMap = new HashMap<>(2);
        // invMap and invEntryMap index the loaded invoices and their entry rows by id for the
        // second pass. checkedInvMap holds one finished error text for each ineligible invoice.
        Map<Long, DynamicObject> invMap = new HashMap<>(2);
        Map<Long, DynamicObject> invEntryMap = new HashMap<>(2);
        for(DynamicObject invoice : invoices){
            // Failed conditions are appended with a full-width semicolon between them, so one
            // invoice yields a single message however many checks it fails.
            StringBuilder errInfo = new StringBuilder();

            // 单据状态为“已审核”
            String billStatus = invoice.getString("billstatus");
            // Any status other than "C" fails this condition.
            if (!billStatus.equals("C")) {
                errInfo.append(ResManager.loadKDString("单据状态为“已审核”", "InvoiceEnableValidator_2", "fi-ap-opplugin", new Object[0]));
            }
            // 发票状态为空/正常/部分红冲
            String invoiceStatus = invoice.getString("invoicestatus");
            // Only "0", empty or "7" pass.
            if (!invoiceStatus.equals("0") && !invoiceStatus.equals("") && !invoiceStatus.equals("7")) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("发票状态为空/正常/部分红冲。", "InvoiceEnableValidator_3", "fi-ap-opplugin", new Object[0]));
            }
            // 未关联金额=价税合计
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            // The first entry row whose unrelated amount differs from its price-tax total adds the
            // message once and stops the loop. compareTo ignores scale, so 100.0 and 100.00 count
            // as equal.
            for(DynamicObject row : entry){
                BigDecimal unRelatedAmt = row.getBigDecimal("e_unrelatedamt");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                if (unRelatedAmt.compareTo(priceTaxTotal) == 0) {
                    continue;
                }else {
                    if (errInfo.length() > 0) {
                        errInfo.append("；");
                    }
                    errInfo.append(ResManager.loadKDString("未关联金额=价税合计", "InvoiceEnableValidator_4", "fi-ap-opplugin", new Object[0]));
                    break;
                }
            }
            // 收票单已被其他发票匹配记录关联，则校验不通过
            long invId = invoice.getLong("id");
            if (matchedInvIds.contains(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“发票匹配”或关联的“发票匹配”状态均为已审核。", "InvoiceEnableValidator_5", "fi-ap-opplugin", new Object[0]));
            }
            // 收票单存在在途换票申请，则校验不通过
            if (replaceInvMap.containsKey(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“换票申请”或关联的“换票申请”状态均为已审核。", "InvoiceEnableValidator_6", "fi-ap-opplugin", new Object[0]));
            }
            // 组装信息
            if (errInfo.length() > 0) {
                // The header is prepended and a full stop appended only when something failed.
                // Example: a status other than "C" plus an in-transit replacement gives header,
                // status text, semicolon, replacement text and full stop.
                errInfo.insert(0, ResManager.loadKDString("收票单满足以下条件，才允许参与匹配：", "InvoiceEnableValidator_0", "fi-ap-opplugin", new Object[0]));
                errInfo.append("。");
                checkedInvMap.put(invId, errInfo.toString());
            }
            // 收集收票单明细
            for (DynamicObject row : entry) {
                // Entry rows of all invoices share one map keyed by entry id, which the
                // detail-mode branch looks up through entryid_i.
                invEntryMap.put(row.getLong("id"), row);
            }

            invMap.put(invoice.getLong("id"), invoice);
        }
        // 根据匹配记录信息进行校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            String matchMode = matchRecord.getString("matchmode");
            // 收票单
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // Holds invoice ids already reported for this record, so later rows for the same
            // invoice are skipped. The row that reports eligibility still goes on to the change
            // check below.
            Set<Long> errInvIds = new HashSet<>(2);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                if(errInvIds.contains(invId)){
                    continue;
                }
                // 校验收票单是否满足条件
                if(checkedInvMap.containsKey(invId)){
                    addFatalErrorMessage(dataEntity, checkedInvMap.get(invId));
                    errInvIds.add(invId);
                }
                // 收票单关联对象发生变化
                DynamicObject invoice = invMap.get(invId);
                String billNo = invoice.getString("billno");
                // Total mode compares the row against the invoice header. Any other mode value
                // goes to the detail branch and compares against one invoice entry.
                if(MatchMode.TOTAL.VALUE().equals(matchMode)){
                    long orgIdDB = invoice.getLong("org.id");
                    long currencyIdDB = invoice.getLong("currency.id");
                    // 供应商类型
                    String asstactTypeDB= invoice.getString("asstacttype");

                    long asstactIdDB = invoice.getLong("receivablessupp.id");
                    // 发票不含税金额
                    BigDecimal amountDB = invoice.getBigDecimal("amount");
                    // 发票税额
                    BigDecimal taxDB = invoice.getBigDecimal("tax");
                    // 发票价税合计
                    BigDecimal priceTaxTotalDB = invoice.getBigDecimal("pricetaxtotal");

                    BigDecimal amount = invRow.getBigDecimal("amount_i");
                    // In total mode, rows with a null or zero amount skip the change check
                    // entirely.
                    if(amount != null && amount.compareTo(BigDecimal.ZERO) != 0){
                        DynamicObject orgObj = invRow.getDynamicObject("org_i");
                        // Blank row fields fall back to the stored value, so an empty field never
                        // causes a mismatch by itself.
                        long orgId = orgObj != null? orgObj.getLong("id") : orgIdDB;
                        DynamicObject currencyObj = invRow.getDynamicObject("currency_i");
                        long currencyId = currencyObj != null? currencyObj.getLong("id") : currencyIdDB;
                        String asstactType = invRow.getString("asstacttype_i");
                        asstactType = (asstactType != null && !asstactType.isEmpty())? asstactType : asstactTypeDB;
                        DynamicObject asstactObj = invRow.getDynamicObject("asstact_i");
                        long asstactId = asstactObj != null? asstactObj.getLong("id") : asstactIdDB;
                        BigDecimal tax = invRow.getBigDecimal("tax_i");
                        BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
                        // 本次匹配金额
                        BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                        // 本次匹配税额
                        BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                        // 本次匹配总额
                        BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");


                        // Both the copied values and the current match amounts must equal the
                        // stored header totals, so a total match always takes the whole invoice.
                        // Example: stored amount 100, tax 13 and total 113, with a row whose
                        // curMatchAmt is 90, fails on that comparison.
                        if(orgId != orgIdDB ||
                                currencyId != currencyIdDB ||
                                !(asstactType.equals(asstactTypeDB)) ||
                                asstactId != asstactIdDB ||
                                amount.compareTo(amountDB) != 0 ||
                                tax.compareTo(taxDB) != 0 ||
                                priceTaxTotal.compareTo(priceTaxTotalDB) != 0 ||
                                curMatchAmt.compareTo(amountDB) != 0 ||
                                curMatchTax.compareTo(taxDB) != 0 ||
                                curMatchTotalAmt.compareTo(priceTaxTotalDB) != 0){

                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceEnableValidator_1", "fi-ap-opplugin", new Object[0]), billNo));
                            // Recording the invoice here makes later rows for it in this record be
                            // skipped.
                            errInvIds.add(invId);
                        }
                    }
                }else{
                    long orgIdDB = invoice.getLong("org.id");
                    long currencyIdDB = invoice.getLong("currency.id");
                    // 明细匹配：需要收票单的[供应商类型]
                    String asstactTypeDB= invoice.getString("asstacttype");
                    long asstactIdDB = invoice.getLong("receivablessupp.id");

                    // 明细匹配：需要收票单的[发票数量]
                    long invEntryId = invRow.getLong("entryid_i");
                    DynamicObject invoiceEntry = invEntryMap.get(invEntryId);
                    BigDecimal quantityDB = invoiceEntry.getBigDecimal("quantity");
                    // 基本数量
                    BigDecimal baseQtyDB = invoiceEntry.getBigDecimal("e_baseunitqty");
                    // 发票税额
                    BigDecimal taxDB = invoiceEntry.getBigDecimal("e_tax");
                    // 发票不含税金额
                    BigDecimal amountDB = invoiceEntry.getBigDecimal("e_amount");
                    // 发票价税合计
                    BigDecimal priceTaxTotalDB = invoiceEntry.getBigDecimal("e_pricetaxtotal");

                    // 组织
                    DynamicObject orgObj = invRow.getDynamicObject("org_i");
                    long orgId = orgObj != null? orgObj.getLong("id") : orgIdDB;
                    // 币别
                    DynamicObject currencyObj = invRow.getDynamicObject("currency_i");
                    long currencyId = currencyObj != null? currencyObj.getLong("id") : currencyIdDB;
                    // 供应商类型
                    String asstactType = invRow.getString("asstacttype_i");
                    asstactType = (asstactType != null && !asstactType.isEmpty())? asstactType : asstactTypeDB;
                    // 供应商
                    DynamicObject asstactObj = invRow.getDynamicObject("asstact_i");
                    long asstactId = asstactObj != null? asstactObj.getLong("id") : asstactIdDB;
                    // 数量
                    BigDecimal quantity = invRow.getBigDecimal("quantity_i");
                    // 基本数量
                    BigDecimal baseQty = invRow.getBigDecimal("baseqty_i");
                    // 税额
                    BigDecimal tax = invRow.getBigDecimal("e_tax_i");
                    // 不含税金额
                    BigDecimal amount = invRow.getBigDecimal("e_amount_i");
                    // 价税合计
                    BigDecimal priceTaxTotal = invRow.getBigDecimal("e_pricetaxtotal_i");
                    // 本次匹配数量
                    BigDecimal curMatchQty = invRow.getBigDecimal("curmatchqty_i");
                    // 本次匹配基本数量
                    BigDecimal curMatchBaseQty = invRow.getBigDecimal("curmatchbaseqty_i");
                    // 本次匹配金额
                    BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                    // 本次匹配税额
                    BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                    // 本次匹配总额
                    BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");


                    // Unlike total mode, there is no zero-amount skip, so every row is checked.
                    // The row's current match quantity, base quantity, amount, tax and total must
                    // all equal the full values of the entry. Example: entry quantity 10 with
                    // curmatchqty_i 6 fails.
                    if(orgId != orgIdDB ||
                            currencyId != currencyIdDB ||
                            !(asstactType.equals(asstactTypeDB)) ||
                            asstactId != asstactIdDB ||
                            quantity.compareTo(quantityDB) != 0 ||
                            baseQty.compareTo(baseQtyDB) != 0 ||
                            tax.compareTo(taxDB) != 0 ||
                            amount.compareTo(amountDB) != 0 ||
                            priceTaxTotal.compareTo(priceTaxTotalDB) != 0 ||
                            curMatchQty.compareTo(quantityDB) != 0 ||
                            curMatchBaseQty.compareTo(baseQtyDB) != 0 ||
                            curMatchAmt.compareTo(amountDB) != 0 ||
                            curMatchTax.compareTo(taxDB) != 0 ||
                            curMatchTotalAmt.compareTo(priceTaxTotalDB) != 0){

                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceEnableValidator_1", "fi-ap-opplugin", new Object[0]), billNo));
                        // Recording the invoice here makes later rows for it in this record be
                        // skipped.
                        errInvIds.add(invId);
                    }
                }
            }
        }
    }

}
