/*
 * Configures the inherited plan-dimension change check for payable bills. It sets entity
 * ap_finapbill with entries in detailentry, marks the payable side (isAr false), excludes
 * istanspay from the watched fields, and supplies a message that names the changed field.
 */
package kd.fi.ap.validator;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.AbstractPlanDimModifyValidator;

public class FinApPlanDimModifyValidator extends AbstractPlanDimModifyValidator {

    private static final String KEY_IS_TANSPAY = "istanspay";


    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getMatEntryKey() {
        return "detailentry";
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected Set<String> getExtraExcludeFields() {
        return Collections.singleton(KEY_IS_TANSPAY);
    }

    @Override
    protected String buildErrorMsg(String fieldDisplayName) {
        // The field display name fills placeholder {0} of the loaded text.
        return ResManager.loadKDString("修改的{0}字段属于付款计划拆分方案的拆分维度，不允许修改。", "FinApPlanDimModifyValidator_0", "fi-ap-opplugin", fieldDisplayName);
    }
}
