/*
 * Reads execution-control items from arap_execcontrol. execCustomizeCtrlService runs the service
 * class of one enabled item over a bill array and turns any returned messages into a single
 * exception. getEnabledValidators instantiates the validator classes of enabled items on an entity
 * whose operation list contains the key. Both create instances by class name through
 * ArApServiceAPIFactory.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 执行控制：控制项配置在 arap_execcontrol（number、enable、entity、operation、validator、service）
 */
public class ExecCtrlHelper {
    public static final String ENTITY = "arap_execcontrol";

    /** 控制项启用时创建其服务并以单据数组执行，返回错误信息时抛出异常 */
    public static void execCustomizeCtrlService(String ctrlNumber, Object context, DynamicObject[] bills) {
        QFilter filter = new QFilter("number", "=", ctrlNumber);
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObject ctrl = QueryServiceHelper.queryOne(ENTITY, "service", filter.toArray());
        // A missing or disabled item, or one with no service class, means no control runs.
        if (ctrl == null || ctrl.getString("service").isEmpty()) {
            return;
        }
        IExecCtrlService<?> service = (IExecCtrlService<?>) ArApServiceAPIFactory.getService(ctrl.getString("service"));
        // The bills are spread as the varargs array, so the service receives each bill as one
        // argument. The result is taken as a list of strings by the assignment.
        List<String> messages = service.execute((Object[]) bills);
        if (messages != null && !messages.isEmpty()) {
            // All messages are joined by newlines into one exception, which fails the whole call.
            throw new KDBizException(String.join("\n", messages));
        }
    }

    /** 单据操作上启用的执行控制校验器 */
    public static List<AbstractExecControlValidator> getEnabledValidators(String entity, String operateKey) {
        QFilter filter = new QFilter("entity", "=", entity);
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection ctrls = QueryServiceHelper.query(ENTITY, "operation, validator", filter.toArray());
        List<AbstractExecControlValidator> validators = new ArrayList<>(ctrls.size());
        for (DynamicObject ctrl : ctrls) {
            String validator = ctrl.getString("validator");
            // operation holds comma-separated keys with optional spaces around the commas; for
            // example, 'save, submit' matches submit. An item with an empty validator is skipped.
            if (!validator.isEmpty() && List.of(ctrl.getString("operation").split("\\s*,\\s*")).contains(operateKey)) {
                validators.add((AbstractExecControlValidator) ArApServiceAPIFactory.getService(validator));
            }
        }
        return validators;
    }
}
