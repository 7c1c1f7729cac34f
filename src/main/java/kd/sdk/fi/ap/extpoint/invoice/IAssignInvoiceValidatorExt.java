package kd.sdk.fi.ap.extpoint.invoice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 指定应付校验扩展：替换手工指定时应付单与收票单的方向校验
 */
public interface IAssignInvoiceValidatorExt {

    /** 校验应付单与所选收票单（按 id）；不通过时在应付单上添加提示 */
    void validate(ExtendedDataEntity finBill, Map<Long, DynamicObject> invoiceMap);
}
