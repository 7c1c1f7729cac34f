/*
 * Checks that the approved amounts on payment application bills linked to a purchase contract,
 * added up across bills, stay within the contract total's tolerance. validate first collects
 * contract numbers from qualifying entry rows. It loads those contracts into CoreBillInfo objects
 * keyed by contract number and records allowed org_supplier_currency keys. It maps supplier ids to
 * master ids, then adds amounts from the current bills and from saved non-draft history bills.
 * Contracts without isallowoverpay and with a sum different from the total go to
 * ToleranceMatchService. Because conmBillInfos is mutated by every pass, the passes must run in
 * this order.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

public class ApplyPayBillConmAmtValidator extends AbstractExecControlValidator {

    /**
     * Fields read from the current bills: core bill and contract links, currencies, settlement
     * org, the asstact used to build keys, approved amounts and payment type.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("e_conbillnumber");
        fields.add("e_corebilltype");
        fields.add("e_corebillid");
        fields.add("billno");
        fields.add("settlecurrency");
        fields.add("paycurrency");
        fields.add("settleorg");
        fields.add("e_asstact");
        fields.add("e_approvedamt");
        fields.add("entry.seq");
        fields.add("entry.e_paymenttype");
        return fields;
    }

    @Override
    public void validate() {
        // A list, so a contract number used on several rows appears several times. It only feeds
        // "in" filters, where repeats do not matter.
        List<String> conmBillNos = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);
        Map<String, Set<String>> conmBillNoToOrgAndSupplierMap = new HashMap<>(16);

        //收集分录中关联的采购合同编号
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                // A row qualifies in one of two cases. The first is core bill type pm_purorderbill
                // with a nonzero core bill id and a contract number. The second is
                // conm_purcontract with payment biztype "202" and a contract number.
                if(("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber)) ||
                        ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber)))
                    conmBillNos.add(conBillNumber);
            }
        }

        // With no qualifying rows, no query runs and no message is added.
        if (conmBillNos.size() == 0) {
            return;
        }

        Map<String, CoreBillInfo> conmBillInfos = new HashMap<>(16);
        //查询采购合同信息
        DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract",
            "billno,settlecurrency,totalallamount,invoicesupplier,billentry.entrysettleorg,isallowoverpay",
            new QFilter[] {new QFilter("billno", "in", conmBillNos) });
        // Because billentry.entrysettleorg is selected, one contract number can arrive on several
        // rows. The first row with a nonzero org creates the CoreBillInfo, and later rows only add
        // more keys.
        for (DynamicObject conmBill : conmBills) {
            String billNo = conmBill.getString("billno");
            Long orgId = conmBill.getLong("billentry.entrysettleorg");
            // Rows without a settlement org are skipped. A contract whose rows all lack one gets
            // no CoreBillInfo, so its bills are never checked.
            if (orgId == 0)
                continue;
            orgIds.add(orgId);
            Long supplierId = conmBill.getLong("invoicesupplier");
            supplierIds.add(supplierId);
            Long currencyId = conmBill.getLong("settlecurrency");
            CoreBillInfo info = conmBillInfos.get(billNo);
            if (info == null) {
                info = new CoreBillInfo();
                info.setOrgId(orgId);
                info.setConmBillNo(billNo);
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setConmBillAmt(conmBill.getBigDecimal("totalallamount"));
                info.setAllowOverPay(conmBill.getBoolean("isallowoverpay"));
                conmBillInfos.put(billNo, info);
            }
            Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(billNo);
            if (orgAndSupplierKeys == null) {
                orgAndSupplierKeys = new HashSet<>(16);
                // The key joins org, supplier and currency, e.g. org 10, supplier 20 and currency
                // 30 give "10_20_30". Later passes rebuild it from settleorg, row e_asstact and
                // settlecurrency, so a row counts only if its asstact equals the contract's
                // invoicesupplier.
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
                conmBillNoToOrgAndSupplierMap.put(billNo, orgAndSupplierKeys);
            } else {
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
            }
        }

        // Supplier id to master id, used later as the bd_supplier tolerance dimension.
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier",
            "id,masterid",
            new QFilter[] {new QFilter("id", "in", supplierIds) });
        for (DynamicObject supplier : suppliers) {
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }

        // Ids of the bills being validated. The history pass skips them so their amounts are not
        // counted twice.
        Set<Long> currentIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            currentIds.add(bill.getLong("id"));

            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            Long payCurrencyId = bill.getLong("paycurrency.id");
            // Stored on every matching contract, so with several bills the last bill's precision
            // is the one kept.
            int precision = bill.getInt("settlecurrency.amtprecision");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                Long asstactId = row.getLong("e_asstact.id");
                if(("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber)) ||
                        ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber))) {
                    String key = orgId + "_" + asstactId + "_" + currencyId;
                    Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(conBillNumber);
                    if ((orgAndSupplierKeys == null) || (!orgAndSupplierKeys.contains(key))) {
                        continue;
                    }
                    CoreBillInfo info = conmBillInfos.get(conBillNumber);
                    if (info == null)
                        continue;
                    info.setAmtPrecision(precision);
                    // Adds the row's e_approvedamt across all current bills in the batch that
                    // match the key.
                    info.setConmSumAmt(info.getConmSumAmt().add(row.getBigDecimal("e_approvedamt")));
                    // Marks the contract as mixed-currency when any contributing bill's settlement
                    // and payment currencies differ. This later switches the message wording.
                    if (!(currencyId.equals(payCurrencyId))) {
                        info.setDiffCurrency(true);
                    }
                }
            }
        }

        //查询关联这些采购合同的非暂存态历史付款申请单（不含当前单据）
        //匹配非关闭态的明细行，取已核准金额之和
        //匹配关闭态的明细行，取已付金额之和
        DynamicObjectCollection historyApplyBills = QueryServiceHelper.query("ap_payapply",
            "id,settleorg,settlecurrency,paycurrency,entry.e_asstact,billstatus,entry.e_approvedamt,entry.e_paidamt,entry.e_conbillnumber,entry.e_closestatus",
            new QFilter[] {new QFilter("entry.e_conbillnumber", "in", conmBillNos),
                new QFilter("billstatus", "!=", "A"),
                new QFilter("settleorg", "in", orgIds) });
        // Each result row is one entry of a history bill. The filter keeps billstatus other than
        // "A" and settlement orgs among the contract orgs.
        for (DynamicObject bill : historyApplyBills) {
            if (currentIds.contains(bill.getLong("id"))) {
                continue;
            }
            String conmBillNo = bill.getString("entry.e_conbillnumber");
            String key = bill.getLong("settleorg") + "_" + bill.getLong("entry.e_asstact") +
                "_" + bill.getLong("settlecurrency");
            Set<String> orgAndSupplierIdKeys = conmBillNoToOrgAndSupplierMap.get(conmBillNo);
            if (orgAndSupplierIdKeys != null && orgAndSupplierIdKeys.contains(key)) {
                String closeStatus = bill.getString("entry.e_closestatus");

                // Per the comment above, rows with e_closestatus "B" contribute e_paidamt and
                // others contribute e_approvedamt. For example, a current 300 approved, a history
                // open row of 400 approved and a closed row of 200 paid sum to 900.
                BigDecimal historyAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedamt");

                CoreBillInfo info = conmBillInfos.get(conmBillNo);
                if (info == null) {
                    continue;
                }
                info.setConmSumAmt(info.getConmSumAmt().add(historyAmt));

                Long settleCurrencyId = bill.getLong("settlecurrency");
                Long payCurrencyId = bill.getLong("paycurrency");
                if (!(settleCurrencyId.equals(payCurrencyId))) {
                    info.setDiffCurrency(true);
                }
            }
        }

        // Only contracts that do not allow over-payment (isallowoverpay not set) and whose sum
        // differs from the contract total are sent. Continuing the example, a sum of 900 against
        // a total of 1000 is sent with controlvalue 900 and contrastvalue 1000.
        List<Map<String, Object>> toleranceParams = new ArrayList<>(16);
        for (Map.Entry<String, CoreBillInfo> infoEntry : conmBillInfos.entrySet()) {
            CoreBillInfo info = infoEntry.getValue();
            boolean isAllowOverPay = info.isAllowOverPay();
            if (!isAllowOverPay) {
                Map<String, Object> param = new HashMap<>(16);
                BigDecimal conmBillAmt = info.getConmBillAmt();
                BigDecimal conmSumAmt = info.getConmSumAmt();
                if (conmBillAmt.compareTo(conmSumAmt) == 0) {
                    continue;
                }
                param.put("pk", info.getConmBillNo());
                param.put("bos_org", info.getOrgId());
                param.put("controlvalue", conmSumAmt);
                param.put("contrastvalue", conmBillAmt);
                param.put("precision", Integer.valueOf(info.getAmtPrecision()));
                param.put("bd_currency", info.getCurrencyId());
                // The master id is null when the supplier was not found in bd_supplier.
                Long supplierMasterId = supplierMasterIds.get(info.getSupplierId());
                param.put("bd_supplier", supplierMasterId);
                param.put("bd_customer", null);
                toleranceParams.add(param);
            }
        }

        Map<String, Object> overToleranceNos = new HashMap<>(16);
        if (toleranceParams.size() > 0) {
            ToleranceMatchService service = new ToleranceMatchService();
            // Results map a reason to a list of contract numbers. Under "failtomatch", a contract
            // is kept only if its absolute sum exceeds its absolute total, so 1200 against 1000 is
            // kept and 800 against 1000 is not. Under any other reason, every listed number is
            // kept.
            Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract",
                "e_approvedseleamt", "totalallamount", toleranceParams);
            for (Map.Entry<String, Object> result : results.entrySet()) {
                String reason = result.getKey();
                List<String> pks = (List<String>)result.getValue();
                if ("failtomatch".equals(reason)) {
                    for (String pk : pks) {
                        CoreBillInfo info = conmBillInfos.get(pk);
                        if (info == null) {
                            continue;
                        }
                        BigDecimal conmBillAmt = info.getConmBillAmt();
                        BigDecimal conmSumAmt = info.getConmSumAmt();
                        if (conmSumAmt.abs().compareTo(conmBillAmt.abs()) > 0) {
                            // Only the presence of the key is checked later, so the stored value
                            // does not matter.
                            overToleranceNos.put(info.getConmBillNo(), info);
                        }
                    }
                } else {
                    for (String pk : pks) {
                        overToleranceNos.put(pk, pk);
                    }
                }
            }
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            // A set, so a contract is listed once per bill even when several rows reference it.
            Set<String> overToleranceConmNos = new HashSet<>(16);
            boolean isDiffCurrency = false;

            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String payType = row.getString("e_paymenttype.biztype");
                String conBillNumber = row.getString("e_conbillnumber");
                // The second branch does not check for a contract number. A row without one finds
                // no CoreBillInfo and is skipped below.
                if(("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber)) ||
                        ("conm_purcontract".equals(coreBillType) && "202".equals(payType))) {
                    CoreBillInfo info = conmBillInfos.get(conBillNumber);
                    if (info == null)
                        continue;

                    if (info.isDiffCurrency()) {
                        isDiffCurrency = true;
                    }
                    // A contract is listed only when its isallowoverpay is false and it appears in
                    // overToleranceNos.
                    if ((!info.isAllowOverPay()) && overToleranceNos.get(conBillNumber) != null) {
                        overToleranceConmNos.add(conBillNumber);
                    }
                }
            }
            // A mixed-currency contract on any row switches the field label used in the message
            // for the whole bill.
            String approveAmtField = isDiffCurrency ? ResManager.loadKDString("核准金额折结算币", "ApplyPayBillConmAmtValidator_0", "fi-ap-opplugin") :
                ResManager.loadKDString("核准金额", "ApplyPayBillConmAmtValidator_1", "fi-ap-opplugin");

    /*
        单据编号“〈核心单据单据编号〉”按采购合同查询的付款申请单累计未关闭态“已核准金额”与关闭态“已付金额”之和
        ，超过采购合同“价税合计”容差范围，
        请修改下列核心单据编号对应的明细行或修改容差方案后重试：〈各核心单据编号〉。
    */
            if (overToleranceConmNos.size() > 0) {
                // One message per bill, listing all its listed contract numbers joined with a
                // full-width comma.
                addMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据编号“%1$s”按采购合同查询的付款申请单累计未关闭态“%2$s”与关闭态“已付金额”之和，超过采购合同“价税合计”容差范围，请修改下列核心单据编号对应的明细行或修改容差方案后重试：%3$s。",
                        "ApplyPayBillConmAmtValidator_2", "fi-ap-opplugin"),
                    billNo, approveAmtField, org.apache.commons.lang3.StringUtils.join(overToleranceConmNos, "，")));
            }
        }
    }
}
