/*
 * Checks each organization's close-account request. The org must have finished initialization, the
 * close date must not be before its current date, and the helper must report no blocking
 * documents. closeDate is shared state set through setCloseDate. It must be assigned before
 * validate runs, and the same date applies to every entity. When documents block the close, the
 * failures are written into the entity's entries and saved before the errors are added.
 */
package kd.fi.ap.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;
import kd.fi.arapcommon.validator.CloseAccountValidatorBase;

public class CloseAccountValidator extends AbstractValidator {
    private Date closeDate;

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject closeAccountsInfo = data.getDataEntity();

            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            // 组织未初始化结束不允许关账
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                String message = ResManager.loadKDString("组织“%s”未结束初始化，无法进行关账操作。",
                        "CloseAccountValidator_0", "fi-ap-opplugin",
                        org.getString("name"));
                addErrorMessage(data, message);
            } else {
                Date currentDate = closeAccountsInfo.getDate("currentdate");
                // before is strict, so a close date equal to the current date passes, and only an
                // earlier close date fails.
                if (closeDate.before(currentDate)) {
                    String message = ResManager.loadKDString("组织“%s”关账日期不可小于该组织当前日期。",
                            "CloseAccountValidator_1", "fi-ap-opplugin",
                            org.getString("name"));
                    addErrorMessage(data, message);
                } else {
                    List<Map<String, Object>> allValidateInfos = CloseAccountHelper.getAllValidateInfos(false, (Long)org.getPkValue(), closeDate, currentDate);
                    // 存在未通过的校验信息时，绑定到分录并保存
                    if (!allValidateInfos.isEmpty()) {
                        CloseAccountHelper.bindFailedInfoToEntityEntry(closeAccountsInfo, allValidateInfos);
                        // Saved even though validation then fails, so the failure details bound to
                        // the entries stay stored after the operation is rejected.
                        SaveServiceHelper.save(closeAccountsInfo.getDataEntityType(), new DynamicObject[]{closeAccountsInfo});
                        String message = ResManager.loadKDString("关账日期之前，组织“%s”存在未审批的单据或已审批但现购未结算的单据，无法关账。",
                                "CloseAccountValidator_3", "fi-ap-opplugin",
                                closeAccountsInfo.getDynamicObject("org").getString("name"));
                        addErrorMessage(data, message);
                        // Two errors are added from the same list: a summary naming the org, then
                        // the combined per-check details.
                        addErrorMessage(data, CloseAccountValidatorBase.collectCloseErrorMessage(allValidateInfos));
                    }
                }
            }
        }
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }


}
