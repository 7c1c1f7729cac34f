// Part of the example (the platform's part): stands for a bill operation's own plug-in that calls a
// plain check on the bills inside the operation's transaction. The check is a class with
// validate(DynamicObject[]) (such as FinApConBillValidator), or "ctrl:<number>", which runs that
// control item through ExecCtrlHelper.execCustomizeCtrlService. An exception fails the operation and
// rolls it back.
package example;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

public class CheckPlugIn extends AbstractOperationServicePlugIn {
    private final String check;

    public CheckPlugIn(String check) {
        this.check = check;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (check.startsWith("ctrl:")) {
            ExecCtrlHelper.execCustomizeCtrlService(check.substring(5), null, bills);
            return;
        }
        try {
            Object target = RunOperation.create(check);
            target.getClass().getMethod("validate", DynamicObject[].class).invoke(target, (Object) bills);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot run check " + check, ex);
        }
    }
}
