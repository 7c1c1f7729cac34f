/*
 * Blocks voucher generation for temporary-estimate payable bills when the supply-chain finance
 * parameter covers the bill's org with estimatebookmode "A" and the bill passes
 * ApBusBillBusiness.busBillCheckMatchScmOrAjdustOrientMatch. getScmParameter loads the parameter
 * record once. validate then scans that record's entry rows for each bill in dataEntities. If no
 * parameter record is found, no bill is checked.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.helper.ApBusBillBusiness;

public class ApBusBillGenerateVoucherValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ApBusBillGenerateVoucherValidator.class);

    /**
     * Returns null instead of failing when the bd_scmbizfin_param metadata record is missing or
     * the entity has no araplinkage property, so validate then skips all checks. Checking the
     * metadata first means the filter below is only built on a field the entity actually has.
     */
    public static DynamicObject getScmParameter() {
        // 获取参数维护
        String entity = "bd_scmbizfin_param";
        String field = "araplinkage";

        DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_entitymeta",
                new QFilter("number", "=", entity).toArray());
        if (meta == null) {
            return null;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        boolean hasField = dataEntityType.getProperties().containsKey(field);

        if (!hasField) {
            return null;
        }
        // Loads the single record whose araplinkage is "1", or null when none exists.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(entity,
                new QFilter(field, "=", "1").toArray());
        logger.info("getScmParameter:{}", setting == null ? "null" : setting.getPkValue());
        return setting;
    }

    // 暂估记账模式为存货（A）时，来源于采购入库单／委外采购入库单的暂估应付单不允许生成凭证
    public void validate() {
        // Loaded once per run and shared by every bill in the batch.
        DynamicObject scmParameter = getScmParameter();
        logger.info("scmParameter:{}", scmParameter == null ? "null" : scmParameter.getPkValue());
        if (scmParameter == null) {
            return;
        }
        DynamicObjectCollection settingEntry = scmParameter.getDynamicObjectCollection("entry");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Long orgId = bill.getLong("org.id");
            // A bill is in scope only if some entry row has the same org id and estimatebookmode
            // "A". For example, org 100 with a row (100, "A") matches, while rows (100, "B") or
            // (200, "A") do not.
            boolean parameterMatch = settingEntry.stream().filter(
                    entryRow -> entryRow.getLong("org.id") == orgId &&
                            "A".equals(entryRow.getString("estimatebookmode"))).findAny().isPresent();
            logger.info("parameterMatch:{}", parameterMatch);
            if (parameterMatch) {
                if (ApBusBillBusiness.busBillCheckMatchScmOrAjdustOrientMatch(bill)) {
                    String errorMsg = ResManager.loadKDString("暂估记账模式选择存货时，来源于采购入库单/委外采购入库单的暂估应付单不允许生成凭证。",
                            "ApBusBillGenerateVoucherValidator_0", "fi-ap-opplugin");
                    logger.error(errorMsg);
                    // The error is attached to the offending bill only; other bills in the batch
                    // still pass.
                    addErrorMessage(data, errorMsg);
                }
            }
        }

    }

}
