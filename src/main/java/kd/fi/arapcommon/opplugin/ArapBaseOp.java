/*
 * Base operation plugin that looks up the execution-control validators enabled for the bill entity
 * and operation. It adds their required fields when properties are prepared and registers them
 * when validators are added.
 */
package kd.fi.arapcommon.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

/**
 * 应收应付单据操作基类：加入单据操作上启用的执行控制校验器，并加载其所需字段
 */
public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {
    private List<AbstractExecControlValidator> execCtrlValidators;

    /**
     * Looked up once and cached, so both events use the same validator instances; billEntityType
     * and the operate key must be set before the first call.
     */
    private List<AbstractExecControlValidator> getExecCtrlValidators() {
        if (execCtrlValidators == null) {
            execCtrlValidators = ExecCtrlHelper.getEnabledValidators(billEntityType.getName(), getOperateKey());
        }
        return execCtrlValidators;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        for (AbstractExecControlValidator validator : getExecCtrlValidators()) {
            // Each validator's required fields are loaded so that its checks can read them.
            e.getFieldKeys().addAll(validator.preparePropertys());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        getExecCtrlValidators().forEach(e::addValidator);
    }
}
