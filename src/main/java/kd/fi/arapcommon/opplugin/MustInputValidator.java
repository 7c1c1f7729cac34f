/*
 * Rejects bills whose must-input fields are empty, finding those fields from each bill's metadata
 * properties rather than from a fixed list. Header properties are tested directly. Each entry
 * property is walked row by row, and every must-input field of every row is tested, so one bill
 * can collect several messages. Emptiness is decided by isEmpty, which also counts a zero amount
 * as not entered.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 必录项校验：元数据标为必录的表头和分录字段不能为空
 */
public class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
                if (prop instanceof EntryProp) {
                    // Row numbers in messages are 1-based and count every row of the entry,
                    // including rows with no error, because seq is advanced after each row
                    // whatever the outcome.
                    int seq = 1;
                    for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                        for (IDataEntityProperty rowProp : row.getDataEntityType().getProperties()) {
                            if (isMustInput(rowProp) && isEmpty(row.get(rowProp.getName()))) {
                                // Messages name the entry and the field by their keys from
                                // getName, not by display names.
                                addErrorMessage(dataEntity, ResManager.loadKDString("分录“{0}”第{1}行：“{2}”为必录项，请填写。",
                                        "MustInputValidator_1", "fi-arapcommon", prop.getName(), seq, rowProp.getName()));
                            }
                        }
                        seq++;
                    }
                } else if (isMustInput(prop) && isEmpty(bill.get(prop.getName()))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“{0}”为必录项，请填写。",
                            "MustInputValidator_0", "fi-arapcommon", prop.getName()));
                }
            }
        }
    }

    /**
     * Only a DynamicProperty carries the must-input flag here, so other property kinds are never
     * treated as required.
     */
    private static boolean isMustInput(IDataEntityProperty prop) {
        return prop instanceof DynamicProperty && ((DynamicProperty) prop).isMustInput();
    }

    /** 空值、空白文本、金额为0均视为未录入 */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof BigDecimal) {
            // signum ignores scale, so 0.00 counts as empty just like 0.
            return ((BigDecimal) value).signum() == 0;
        }
        // Any other value is judged by its text, so only blank text is empty; a Long 0 prints as
        // "0" and counts as filled.
        return value.toString().trim().isEmpty();
    }
}
