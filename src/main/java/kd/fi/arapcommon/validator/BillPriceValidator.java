/*
 * Checks each row of the bill's "entry" collection that has a non-zero quantity. Price times
 * quantity must equal the row amount, and tax-inclusive price times quantity must equal the row's
 * tax-inclusive total. Both sides are rounded half up to the currency's precision before
 * comparing. Each failed check adds its own message with the 1-based row number, so one row can
 * produce two messages.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;

/**
 * 单价校验：分录有数量和单价时，单价×数量按币别精度应等于金额，含税单价×数量应等于价税合计
 */
public class BillPriceValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            if (entry == null) {
                continue;
            }
            Integer precision = ArapAmountPropHelper.getPrecision(bill.getDynamicObject("currency"));
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                BigDecimal quantity = row.getBigDecimal("quantity");
                // A zero quantity skips both checks for that row.
                if (quantity.signum() == 0) {
                    continue;
                }
                if (!agree(row.getBigDecimal("price"), quantity, row.getBigDecimal("e_amount"), precision)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第%s行：单价与金额/数量不一致，请检查。",
                            "BillPriceValidator_0", "fi-arapcommon", i + 1));
                }
                if (!agree(row.getBigDecimal("pricetax"), quantity, row.getBigDecimal("e_pricetaxtotal"), precision)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第%s行：含税单价与价税合计/数量不一致，请检查。",
                            "BillPriceValidator_1", "fi-arapcommon", i + 1));
                }
            }
        }
    }

    /** 未录单价不校验；币别无精度时按金额自身的小数位 */
    private static boolean agree(BigDecimal price, BigDecimal quantity, BigDecimal amount, Integer precision) {
        // A zero price skips only this check; the other price on the same row is still checked.
        if (price.signum() == 0) {
            return true;
        }
        // Example: price 3.333, quantity 3, amount 10.00 and precision 2: 9.999 rounds to 10.00
        // and matches. With no precision, the amount's own scale 2 is used, and a negative scale
        // is raised to 0.
        int scale = precision == null ? Math.max(amount.scale(), 0) : precision;
        return price.multiply(quantity).setScale(scale, RoundingMode.HALF_UP).compareTo(amount.setScale(scale, RoundingMode.HALF_UP)) == 0;
    }
}
