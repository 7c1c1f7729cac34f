/*
 * Checks that a payable bill's header price-tax total, tax and amount equal the sums over its
 * invoice rows, and that its invoices are not also held by another payable bill. Lookups for the
 * whole batch are made once, before the loop: occupancy by bill number, the bills allowed to
 * adjust differences, and invoices by id. The organization parameter is cached per org inside the
 * loop. Each bill gets at most one message, naming the operation that was refused.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 校验应付单与发票的价税合计、税额、金额是否相等，以及发票是否已被其他应付单占用<br>
 * 适用于应付单的保存（已冲销单据）、提交和审核操作
 */
public class FinInvAmtValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String operateKey = this.getOperateKey();
        Map<Long, Boolean> checkInvoiceMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateName;
        // Save uses the generic word for operation. Any key other than save or audit, such as
        // submit, falls to the submit label.
        if ("save".equals(operateKey)) {
            operateName = ResManager.loadKDString("操作", "FinInvAmtValidator_1", "fi-ap-opplugin");
        } else if ("audit".equals(operateKey)) {
            operateName = ResManager.loadKDString("审核", "FinInvAmtValidator_2", "fi-ap-opplugin");
        } else {
            operateName = ResManager.loadKDString("提交", "FinInvAmtValidator_3", "fi-ap-opplugin");
        }
        final DynamicObject[] finApBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        //查询发票被其他应付单占用的情况
        final Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, new HashSet<>(2));
        // The list is passed to filterAdjustDiffFinAp and read again afterwards. Whatever bills
        // remain in it after the call are the ones whose header is compared on audit.
        List<DynamicObject> canAdjustDiffBills = new ArrayList<>(Arrays.asList(finApBills));
        // 筛选可调整差异的应付单
        BizExtendHelper.filterAdjustDiffFinAp(finApBills, canAdjustDiffBills);
        final Set<Long> adjustDiffBillIds = canAdjustDiffBills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());

        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // On save, only written-off bills are checked; other saved bills never get a message.
            if ("save".equals(operateKey) && !bill.getBoolean("iswrittenoff")) {
                continue;
            }

            // 按组织读取是否校验发票金额的参数
            Long orgPk = bill.getLong("org.id");
            Boolean checkInvoiceAmount = checkInvoiceMap.get(orgPk);
            // The cache holds one Boolean per org, so a batch spanning two orgs reads the
            // parameter at most twice.
            if (EmptyUtils.isEmpty(checkInvoiceAmount)) {
                checkInvoiceAmount = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_021");
                checkInvoiceMap.put(orgPk, checkInvoiceAmount);
            }

            DynamicObjectCollection invEntrys = bill.getDynamicObjectCollection("inventry");
            List<DynamicObject> invEntryList = new ArrayList<>(8);
            // 过滤掉发票状态为2的发票行
            for (DynamicObject invRow : invEntrys) {
                // Rows whose invoice is not in invoiceMap are kept and counted in the sums.
                final DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                    continue;
                }
                invEntryList.add(invRow);
            }
            // When the parameter is off, or every row was dropped, neither the amount check nor
            // the occupancy check runs.
            if (checkInvoiceAmount && !invEntryList.isEmpty()) {
                BigDecimal invPriceTaxTotal = BigDecimal.ZERO;
                BigDecimal invTaxTotal = BigDecimal.ZERO;
                BigDecimal invAmountTotal = BigDecimal.ZERO;
                for (DynamicObject invEntry : invEntryList) {
                    invPriceTaxTotal = invPriceTaxTotal.add(invEntry.getBigDecimal("i_pricetaxtotal"));
                    invTaxTotal = invTaxTotal.add(invEntry.getBigDecimal("i_tax"));
                    invAmountTotal = invAmountTotal.add(invEntry.getBigDecimal("i_amount"));
                }
                // 保存时，或审核时单据属于可调整差异范围，校验表头与发票金额
                if ("save".equals(operateKey) || ("audit".equals(operateKey) && adjustDiffBillIds.contains(bill.getLong("id")))) {
                    BigDecimal headPriceTax = bill.getBigDecimal("pricetaxtotal");
                    BigDecimal headAmount = bill.getBigDecimal("amount");
                    BigDecimal headTax = bill.getBigDecimal("tax");
                    // compareTo ignores scale, so a header of 113.00 against rows 56.50 + 56.5 =
                    // 113.00 passes. A difference in any one of the three totals fails the bill.
                    if (headPriceTax.compareTo(invPriceTaxTotal) != 0 || headTax.compareTo(invTaxTotal) != 0 || headAmount.compareTo(invAmountTotal) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许“%1$s”。", "FinInvAmtValidator_0", "fi-ap-opplugin"), operateName));
                        // Moving on to the next bill keeps the occupancy check from adding the
                        // same message a second time.
                        continue;
                    }
                }

                //判断单据是否存在多应付单占用同一发票
                if (moreOccupyFinMap.containsKey(bill.getString("billno"))) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许“%1$s”。", "FinInvAmtValidator_0", "fi-ap-opplugin"), operateName));
                }
            }
        }

    }

}
