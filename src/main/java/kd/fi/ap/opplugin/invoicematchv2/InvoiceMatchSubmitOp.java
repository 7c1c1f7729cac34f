/*
 * Completes a submitted invoice match record by writing the match result back to the referenced
 * payable invoices (ap_invoice), then re-checking those invoices against the record.
 * onPreparePropertys makes every header and entry field of the record load, plus a few
 * match-relation and match-scheme paths. After the transaction work, endOperationTransaction runs
 * writeBackInvoiceForSave and then validateInvoice, in that order. Both read the record's
 * invoice_e rows, whose id_i points to an invoice and whose entryid_i points to an invoice entry.
 * Either step aborts the operation with a KDBizException when an invoice is unaudited, not
 * eligible, or no longer matches what the record holds.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchSubmitValidator;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 发票匹配提交操作：回写收票单匹配状态并校验收票单数据
 *
 */
public class InvoiceMatchSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceMatchSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers InvoiceMatchSubmitValidator for this operation; its checks are separate from
        // the ones validateInvoice makes after the write-back.
        e.addValidator(new InvoiceMatchSubmitValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the platform would load only the fields named in the form. Both
        // methods below read invoice_e fields such as id_i, entryid_i, material_i and the *_i
        // amounts.
        List<String> fieldKeys = e.getFieldKeys();
        List<IDataEntityProperty> properties = getProperties(super.billEntityType);
        List<String> propertyKeys = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
        // Names come from getProperties, so entry fields are added by their bare name next to the
        // entry key itself; the list may then hold duplicates.
        fieldKeys.addAll(propertyKeys);
        // 额外加载匹配关系与匹配方案上需要的字段
        fieldKeys.add("matchrelation.entry.e_matchobject.name");
        // These dotted paths reach into the referenced match relation and match scheme, which are
        // not part of the record's own property list.
        fieldKeys.add("matchrelation.entry.e_matchobject.number");
        fieldKeys.add("matchrelation.entry.e_biztype");
        fieldKeys.add("matchrelation.number");
        fieldKeys.add("matchscheme.matchobjectalgo_e.e_invoicefield");
    }

    /**
     * Flattens the entity's metadata one level. Each EntryProp contributes all of its row
     * properties and then itself, and every other header property contributes only itself.
     * Sub-entries inside an entry are not expanded further.
     */
    private static List<IDataEntityProperty> getProperties(MainEntityType entityType) {
        List<IDataEntityProperty> props = new ArrayList<>();
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                // _collectionItemPropertyType is the row type of the entry collection, so its
                // properties are the columns of that entry.
                DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType.getProperties();
                for (IDataEntityProperty entryProp : entryProperties) {
                    props.add(entryProp);
                }
            }
            props.add(prop);
        }
        return props;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The write-back must run before the check. validateInvoice reloads the invoices
        // afterwards, so it reads them in their saved state and not the objects changed here.
        super.endOperationTransaction(e);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();

        // 回写收票单
        logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave start");
        // Throws if any referenced invoice is not audited, so nothing is checked or saved in that
        // case.
        writeBackInvoiceForSave(entities);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction writeBackInvoiceForSave end");

        // 最后校验收票单数据完整性
        logger.info("InvoiceMatchSaveOp.endOperationTransaction validateInvoice start");
        // Throws on the first invoice row that fails eligibility or whose stored values differ
        // from the record's row.
        validateInvoice(entities);
        logger.info("InvoiceMatchSaveOp.endOperationTransaction validateInvoice end");
        logger.info("InvoiceMatchSaveOp.endOperationTransaction end");
    }

    /**
     * Gathers every invoice id from all records. In detail mode it also builds a map from invoice
     * entry id to the material chosen on the record. It then locks those ids, loads the invoices,
     * marks them fully matched and aligns entry materials, and saves them in one call.
     */
    private void writeBackInvoiceForSave(DynamicObject[] entities) {
        Set<Long> invoiceIds = new HashSet<>(2);
        // Stays empty unless a record uses detail match mode. The emptiness check at the material
        // step relies on that to skip the material pass in total mode.
        Map<Long, DynamicObject> entryId2MaterialMap = new HashMap<>(2);
        for (DynamicObject entity : entities) {
            String matchMode = entity.getString("matchmode");
            DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("id_i"));

                // 明细匹配时，写回收票单需要写入物料
                if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
                    // If two rows name the same entryid_i, the later row's material wins.
                    entryId2MaterialMap.put(invRow.getLong("entryid_i"), invRow.getDynamicObject("material_i"));
                }
            }
        }

        // 发票匹配预加锁
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "invoicematch", invoiceIds, false);

        // 加载收票单并标记为已匹配
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,billno,biztype,billstatus,ismatched,matchstatus,unmatchamt,entry.id,entry.e_unmatchamt,entry.e_unmatchqty,entry.e_unmatchbaseqty,entry.material,entry.expenseitem,entry.e_unmatchbaseqty,entry.measureunit,entry.e_baseunit,entry.e_baseunitqty,entry.spectype,entry.quantity,entry.e_materialversion",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // The invoices were locked above under the invoicematch key for the collected ids, then
        // loaded by id. The loop only sees invoices that the load actually returns.
        for (DynamicObject invoice : invoices) {
            // 未审核的收票单不允许匹配
            if (!"C".equals(invoice.getString("billstatus"))) {
                // A billstatus other than C aborts the whole operation, naming that invoice's
                // billno. Invoices after it in the array are then neither updated nor saved.
                String billNo = invoice.getString("billno");
                throw new KDBizException(String.format(ResManager.loadKDString("收票单“%1$s”未审核，不允许匹配。", "InvoiceMatchSubmitOp_0", "fi-ap-opplugin", new Object[0]), billNo));
            }
            // Marks the invoice as matched with matchstatus 2, and zeroes the unmatched amount on
            // the header and every entry. The match is treated as covering the whole invoice in
            // both modes.
            invoice.set("ismatched", Boolean.TRUE);
            invoice.set("matchstatus", "2");
            invoice.set("unmatchamt", BigDecimal.ZERO);
            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                row.set("e_unmatchamt", BigDecimal.ZERO);
                row.set("e_unmatchqty", BigDecimal.ZERO);
                row.set("e_unmatchbaseqty", BigDecimal.ZERO);
            }

            // 处理发票匹配记录单物料与收票单明细物料不一致情况
            if (!ObjectUtils.isEmpty(entryId2MaterialMap)) {
                // This runs only when detail rows were collected. It compares each entry's
                // material with the material on the matching record row and replaces it when the
                // two differ.
                for (DynamicObject row : entry) {
                    long entryId = row.getLong("id");
                    DynamicObject matchRecordMaterial = entryId2MaterialMap.get(entryId);
                    if (matchRecordMaterial == null) {
                        // An entry whose id has no recorded material keeps its own; later entries
                        // of that invoice are still examined.
                        continue;
                    }

                    // 匹配记录单上的物料与收票单上记录物料不一致，则按照匹配记录单处理
                    long invMaterialId = row.getLong("material.id");
                    // The ids are compared as longs. If the ids are equal, the entry keeps its own
                    // material, unit and spec fields.
                    if (invMaterialId == matchRecordMaterial.getLong("id")) {
                        continue;
                    }

                    // 记录物料处理
                    row.set("material", matchRecordMaterial);
                    // 基本单位处理
                    row.set("measureunit", matchRecordMaterial.getDynamicObject("baseunit"));
                    // Both the measure unit and the base unit become the new material's base unit.
                    // Because of that, the base quantity is set equal to the entry quantity: with
                    // quantity 5 e_baseunitqty becomes 5. The entry is fully matched, so its
                    // unmatched base quantity stays zero.
                    row.set("e_baseunit", matchRecordMaterial.getDynamicObject("baseunit"));
                    row.set("e_baseunitqty", row.getBigDecimal("quantity"));
                    row.set("e_unmatchbaseqty", BigDecimal.ZERO);
                    // 物料规格型号处理
                    row.set("spectype", matchRecordMaterial.getString("modelnum"));
                    // The material version is cleared because it belonged to the replaced
                    // material.
                    row.set("e_materialversion", null);
                }
            }
        }
        // All loaded invoices are saved together, and only after every one has passed the
        // billstatus check.
        SaveServiceHelper.save(invoices);
    }

    /**
     * Reloads the referenced invoices and first builds a per-invoice error message from
     * eligibility checks. It then walks each record's invoice_e rows and throws on the first
     * invoice with an error, or on the first row whose values differ from the stored invoice or
     * entry.
     */
    private void validateInvoice(DynamicObject[] entities) {
        // Each invoice id maps to the record of the batch that references it.
        Map<Long, Long> invId2RecordId = new HashMap<>(2);
        Set<Long> invIds = new HashSet<>(2);
        for (DynamicObject matchRecord : entities) {
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                invIds.add(invRow.getLong("id_i"));
                invId2RecordId.put(invRow.getLong("id_i"), matchRecord.getLong("id"));
            }
        }

        // 读取最新数据
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,billno,billstatus,ismatched,invoicestatus,org,currency,asstacttype,receivablessupp,amount,tax,pricetaxtotal,entry.id,entry.e_unrelatedamt,entry.e_pricetaxtotal,entry.e_amount,entry.e_tax,entry.quantity,entry.e_baseunitqty",
                new QFilter[]{new QFilter("id", "in", invIds)});
        // 查询关联了这些收票单的其他发票匹配记录单
        Set<Long> matchedInvIds = new HashSet<>(2);
        // Finds rows of other match records that reference any of these invoices. Records are
        // matched by id, so the rows of the batch's record for that invoice do not count.
        DynamicObjectCollection matchedRecords = QueryServiceHelper.query(
                InvoiceMatchConst.ENTITY()
                ,"id,invoice_e.id_i"
                ,new QFilter[]{
                    new QFilter("invoice_e.id_i", "in", invIds)
                });
        for (DynamicObject matchedRecord : matchedRecords) {
            if (matchedRecord.getLong("id") != invId2RecordId.get(matchedRecord.getLong("invoice_e.id_i"))) {
                matchedInvIds.add(matchedRecord.getLong("invoice_e.id_i"));
            }
        }

        // 查询未完成的换票申请
        Set<Long> orgIds = new HashSet<>(2);
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org.id"));
        }
        // The result is keyed by invoice id, and the lookup is limited to the orgs of the loaded
        // invoices. Only the presence of a key is used below.
        Map<Long, Set<Long>> replaceInvMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, new ArrayList<>(invIds));

        // 校验收票单状态，记录不满足匹配条件的收票单
        Map<Long, String> checkedInvMap = new HashMap<>(2);
        Map<Long, DynamicObject> invMap = new HashMap<>(2);
        Map<Long, DynamicObject> invEntryMap = new HashMap<>(2);
        // Each failed check appends its required condition, separated by full-width semicolons. If
        // anything failed, a heading is prefixed and a full stop appended. For example, an
        // unaudited invoice that another record also references gets the heading followed by the
        // billstatus and other-match conditions.
        for (DynamicObject invoice : invoices) {
            StringBuilder errInfo = new StringBuilder();
            String billStatus = invoice.getString("billstatus");
            if (!billStatus.equals("C")) {
                errInfo.append(ResManager.loadKDString("单据状态为“已审核”", "InvoiceMatchSubmitOp_3", "fi-ap-opplugin", new Object[0]));
            }
            String invoiceStatus = invoice.getString("invoicestatus");
            // The accepted invoicestatus codes are 0, empty, or 7. Any other value adds the
            // invoice-status condition.
            if (!(invoiceStatus.equals("0") || invoiceStatus.equals("") || invoiceStatus.equals("7"))) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("发票状态为空/正常/部分红冲。", "InvoiceMatchSubmitOp_4", "fi-ap-opplugin", new Object[0]));
            }

            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal unRelatedAmt = row.getBigDecimal("e_unrelatedamt");
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                // At most one message is added per invoice, at the first entry whose
                // e_unrelatedamt differs from e_pricetaxtotal by compareTo. Scale is ignored, so
                // 100.00 equals 100.
                if (unRelatedAmt.compareTo(priceTaxTotal) != 0) {
                    if (errInfo.length() > 0) {
                        errInfo.append("；");
                    }
                    errInfo.append(ResManager.loadKDString("未关联金额=价税合计", "InvoiceMatchSubmitOp_5", "fi-ap-opplugin", new Object[0]));
                    break;
                }
            }
            long invId = invoice.getLong("id");
            if (matchedInvIds.contains(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“发票匹配”或关联的“发票匹配”状态均为已审核。", "InvoiceMatchSubmitOp_6", "fi-ap-opplugin", new Object[0]));
            }
            if (replaceInvMap.containsKey(invId)) {
                if (errInfo.length() > 0) {
                    errInfo.append("；");
                }
                errInfo.append(ResManager.loadKDString("未关联“换票申请”或关联的“换票申请”状态均为已审核。", "InvoiceMatchSubmitOp_7", "fi-ap-opplugin", new Object[0]));
            }

            if (errInfo.length() > 0) {
                errInfo.insert(0, ResManager.loadKDString("收票单满足以下条件，才允许参与匹配：", "InvoiceMatchSubmitOp_1", "fi-ap-opplugin", new Object[0]));
                errInfo.append("。");
                checkedInvMap.put(invId, errInfo.toString());
            }
            // Entry ids are indexed across all invoices. Detail mode below finds each record row's
            // entry directly by entryid_i.
            for (DynamicObject row : entry) {
                invEntryMap.put(row.getLong("id"), row);
            }
            invMap.put(invoice.getLong("id"), invoice);
        }

        // The second pass follows the order of the records' rows, so the first failing row decides
        // which exception is thrown.
        for (DynamicObject matchRecord : entities) {
            String matchMode = matchRecord.getString("matchmode");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                // The eligibility message from the first pass is thrown as is, before any value
                // comparison is done for that invoice.
                if (checkedInvMap.containsKey(invId)) {
                    throw new KDBizException(checkedInvMap.get(invId));
                }

                DynamicObject invoice = invMap.get(invId);
                String billNo = invoice.getString("billno");
                // In total mode each row is compared with the invoice header. Org, currency,
                // contact type and contact fall back to the stored values when left blank on the
                // row.
                if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                    // 总额匹配
                    long orgIdDB = invoice.getLong("org.id");
                    long currencyIdDB = invoice.getLong("currency.id");
                    String asstactTypeDB = invoice.getString("asstacttype");
                    long asstactIdDB = invoice.getLong("receivablessupp.id");
                    BigDecimal amountDB = invoice.getBigDecimal("amount");
                    BigDecimal taxDB = invoice.getBigDecimal("tax");
                    BigDecimal priceTaxTotalDB = invoice.getBigDecimal("pricetaxtotal");
                    BigDecimal amount = invRow.getBigDecimal("amount_i");
                    // A row with a null or zero amount_i is skipped and never compared.
                    if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // 本次匹配过程中被修改的字段
                    DynamicObject orgObj = invRow.getDynamicObject("org_i");
                    long orgId = orgObj != null ? orgObj.getLong("id") : orgIdDB;
                    DynamicObject currencyObj = invRow.getDynamicObject("currency_i");
                    // A blank currency_i on the row counts as unchanged, because it takes the
                    // stored value.
                    long currencyId = currencyObj != null ? currencyObj.getLong("id") : currencyIdDB;
                    String asstactType = invRow.getString("asstacttype_i");
                    asstactType = asstactType == null || asstactType.isEmpty() ? asstactTypeDB : asstactType;
                    DynamicObject asstactObj = invRow.getDynamicObject("asstact_i");
                    long asstactId = asstactObj != null ? asstactObj.getLong("id") : asstactIdDB;
                    BigDecimal tax = invRow.getBigDecimal("tax_i");
                    BigDecimal priceTaxTotal = invRow.getBigDecimal("pricetaxtotal_i");
                    BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                    BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                    BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");

                    // 判断数据是否有修改
                    if (orgId == orgIdDB
                            && currencyId == currencyIdDB
                            && asstactType.equals(asstactTypeDB)
                            && asstactId == asstactIdDB

                            && amount.compareTo(amountDB) == 0
                            && tax.compareTo(taxDB) == 0
                            && priceTaxTotal.compareTo(priceTaxTotalDB) == 0

                            && curMatchAmt.compareTo(amountDB) == 0
                            && curMatchTax.compareTo(taxDB) == 0
                            && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0

                            ) {
                        // The row passes only if its amount, tax and total equal the header
                        // values, and its current-match values equal them too. With a header of
                        // 100, 13 and 113, a row with curmatchamt_i 60 fails. tax_i,
                        // pricetaxtotal_i and the curmatch fields must be non-null here, since
                        // compareTo is called on them.
                        continue;
                    } else {
                        // The message names the invoice's billno and is the same for every
                        // mismatch kind.
                        throw new KDBizException(String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceMatchSubmitOp_2", "fi-ap-opplugin", new Object[0]), billNo));
                    }

                } else {
                    // 明细匹配
                    long orgIdDB = invoice.getLong("org.id");
                    // In detail mode each row is compared with its own invoice entry. Header
                    // identity fields still come from the invoice, and blank row values again fall
                    // back to them.
                    long currencyIdDB = invoice.getLong("currency.id");
                    String asstactTypeDB = invoice.getString("asstacttype");
                    long asstactIdDB = invoice.getLong("receivablessupp.id");
                    long invEntryId = invRow.getLong("entryid_i");
                    // The entry comes from the map built in the first pass. entryid_i must
                    // therefore point to an entry of a loaded invoice.
                    DynamicObject invoiceEntry = invEntryMap.get(invEntryId);
                    BigDecimal quantityDB = invoiceEntry.getBigDecimal("quantity");
                    BigDecimal baseQtyDB = invoiceEntry.getBigDecimal("e_baseunitqty");
                    BigDecimal taxDB = invoiceEntry.getBigDecimal("e_tax");
                    BigDecimal amountDB = invoiceEntry.getBigDecimal("e_amount");
                    BigDecimal priceTaxTotalDB = invoiceEntry.getBigDecimal("e_pricetaxtotal");

                    // 本次匹配过程中被修改的字段
                    DynamicObject orgObj = invRow.getDynamicObject("org_i");
                    long orgId = orgObj != null ? orgObj.getLong("id") : orgIdDB;
                    DynamicObject currencyObj = invRow.getDynamicObject("currency_i");
                    long currencyId = currencyObj != null ? currencyObj.getLong("id") : currencyIdDB;
                    String asstactType = invRow.getString("asstacttype_i");
                    asstactType = asstactType == null || asstactType.isEmpty() ? asstactTypeDB : asstactType;
                    DynamicObject asstactObj = invRow.getDynamicObject("asstact_i");
                    long asstactId = asstactObj != null ? asstactObj.getLong("id") : asstactIdDB;
                    // All ten row amounts below are compared with compareTo, so none of them may
                    // be null.
                    BigDecimal quantity = invRow.getBigDecimal("quantity_i");
                    BigDecimal baseQty = invRow.getBigDecimal("baseqty_i");
                    BigDecimal tax = invRow.getBigDecimal("e_tax_i");
                    BigDecimal amount = invRow.getBigDecimal("e_amount_i");
                    BigDecimal priceTaxTotal = invRow.getBigDecimal("e_pricetaxtotal_i");
                    BigDecimal curMatchQty = invRow.getBigDecimal("curmatchqty_i");
                    BigDecimal curMatchBaseQty = invRow.getBigDecimal("curmatchbaseqty_i");
                    BigDecimal curMatchAmt = invRow.getBigDecimal("curmatchamt_i");
                    BigDecimal curMatchTax = invRow.getBigDecimal("curmatchtax_i");
                    BigDecimal curMatchTotalAmt = invRow.getBigDecimal("curmatchtotalamt_i");

                    // 判断数据是否有修改
                    if (orgId == orgIdDB
                            && currencyId == currencyIdDB
                            && asstactType.equals(asstactTypeDB)
                            && asstactId == asstactIdDB

                            && quantity.compareTo(quantityDB) == 0
                            && baseQty.compareTo(baseQtyDB) == 0
                            && tax.compareTo(taxDB) == 0
                            && amount.compareTo(amountDB) == 0
                            && priceTaxTotal.compareTo(priceTaxTotalDB) == 0

                            && curMatchQty.compareTo(quantityDB) == 0
                            && curMatchBaseQty.compareTo(baseQtyDB) == 0
                            && curMatchAmt.compareTo(amountDB) == 0
                            && curMatchTax.compareTo(taxDB) == 0
                            && curMatchTotalAmt.compareTo(priceTaxTotalDB) == 0
                    ) {
                        // 数据未发生变化，继续校验下一行
                    } else {
                        // The row throws unless quantity, base quantity, amount, tax and total all
                        // equal the entry's stored values, and each current-match figure equals
                        // that same stored value. With an entry quantity of 10, curmatchqty_i 4
                        // throws.
                        throw new KDBizException(String.format(ResManager.loadKDString("收票单“%1$s”的数据已发生变化，操作失败。", "InvoiceMatchSubmitOp_2", "fi-ap-opplugin", new Object[0]), billNo));
                    }

                }
            }
        }
    }
}
