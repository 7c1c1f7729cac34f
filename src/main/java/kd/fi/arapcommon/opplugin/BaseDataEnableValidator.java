/*
 * Reports every reference on a bill, in the header or on entry rows, that points at base data
 * whose enable flag is off. validate walks the bill's properties and goes one level down into
 * entry collections; disabledBaseData decides each field, and label names the record in the
 * message.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 基础资料生效状态校验：表头和分录引用的基础资料（有 enable 字段者）必须已启用
 */
public class BaseDataEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
                // Entry properties are expanded row by row and each row property is checked the
                // same way as a header field.
                if (prop instanceof EntryProp) {
                    // Row numbers start at 1 and count every row of the entry.
                    int seq = 1;
                    for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                        for (IDataEntityProperty rowProp : row.getDataEntityType().getProperties()) {
                            DynamicObject baseData = disabledBaseData(row, rowProp);
                            if (baseData != null) {
                                // One message per disabled field, so a row with two disabled
                                // references gives two messages.
                                addErrorMessage(dataEntity, ResManager.loadKDString("分录“{0}”第{1}行：“{2}”引用的基础资料“{3}”已禁用，请检查。",
                                        "BaseDataEnableValidator_1", "fi-arapcommon", prop.getName(), seq, rowProp.getName(), label(baseData)));
                            }
                        }
                        seq++;
                    }
                } else {
                    DynamicObject baseData = disabledBaseData(bill, prop);
                    if (baseData != null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("“{0}”引用的基础资料“{1}”已禁用，请检查。",
                                "BaseDataEnableValidator_0", "fi-arapcommon", prop.getName(), label(baseData)));
                    }
                }
            }
        }
    }

    /** 字段引用的基础资料未启用时返回该资料 */
    private static DynamicObject disabledBaseData(DynamicObject data, IDataEntityProperty prop) {
        Object value = data.get(prop.getName());
        // Non-reference values, including null, pass.
        if (!(value instanceof DynamicObject)) {
            return null;
        }
        DynamicObject baseData = (DynamicObject) value;
        // Base data without an enable property cannot be disabled, so it passes.
        boolean hasEnable = baseData.getDataEntityType().getProperties().containsKey("enable");
        return hasEnable && !baseData.getBoolean("enable") ? baseData : null;
    }

    private static String label(DynamicObject baseData) {
        String number = baseData.getString("number");
        // Falls back to the primary key when the number is null or empty.
        return number == null || number.isEmpty() ? String.valueOf(baseData.getPkValue()) : number;
    }
}
