/*
 * Business-amount tolerance of AP invoices, checked when the submit transaction ends: on the
 * header and on every entry row the price-tax total may differ from amount plus tax by no more
 * than the tolerance in the standard configuration "busamttolerance" (none set: no difference
 * allowed). Any invoice outside it fails the whole operation.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 业务金额容差校验：价税合计与金额+税额之差不能超出容差
 */
public class BillToleranceValidator {
    public static void busAmtValidator(DynamicObject[] invoices) {
        String config = StdConfig.get("busamttolerance");
        BigDecimal tolerance = config == null || config.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(config.trim());
        List<String> errors = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            if (outOf(tolerance, invoice.getBigDecimal("pricetaxtotal"), invoice.getBigDecimal("amount"), invoice.getBigDecimal("tax"))) {
                errors.add(ResManager.loadKDString("收票单%s：价税合计与金额、税额之和的差额超出容差%s。",
                        "BillToleranceValidator_0", "fi-ap-opplugin", invoice.getString("billno"), tolerance.toPlainString()));
            }
            List<DynamicObject> rows = invoice.getDynamicObjectCollection("entry");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (outOf(tolerance, row.getBigDecimal("e_pricetaxtotal"), row.getBigDecimal("e_amount"), row.getBigDecimal("e_tax"))) {
                    errors.add(ResManager.loadKDString("收票单%s第%s行：价税合计与金额、税额之和的差额超出容差%s。",
                            "BillToleranceValidator_1", "fi-ap-opplugin", invoice.getString("billno"), i + 1, tolerance.toPlainString()));
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }

    private static boolean outOf(BigDecimal tolerance, BigDecimal priceTaxTotal, BigDecimal amount, BigDecimal tax) {
        return priceTaxTotal.subtract(amount.add(tax)).abs().compareTo(tolerance) > 0;
    }
}
