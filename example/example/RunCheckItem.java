// The example's run of a period-close check item: does the period-close framework's part. It loads
// a data file, builds the check context of one org and one bd_period (its begin and end dates),
// calls the check item and prints its result.
//
// Usage (through RunOperation): <data.json> checkitem <class> org=<org id> period=<bd_period id>
package example;

import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

public class RunCheckItem {
    public static void main(String[] args) throws Exception {
        DataStore.get().loadFile(Paths.get(args[0]));
        String className = args[2].contains(".") ? args[2] : "kd.fi.ap.opplugin.checkitem." + args[2];
        IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        Long orgId = Long.valueOf(args[3].substring("org=".length()));
        DynamicObject period = BusinessDataServiceHelper.loadSingle(Long.valueOf(args[4].substring("period=".length())), "bd_period");
        CheckResult result;
        try {
            result = plugin.execute(new CheckContext(orgId, period.getDate("begindate"), period.getDate("enddate")));
        } catch (Throwable t) {
            throw new Exception(t);
        }
        System.out.println("check " + plugin.getClass().getSimpleName() + " of org " + orgId + ", period " + period.getString("number")
                + ": success=" + result.isSuccess());
        result.getMessages().forEach(m -> System.out.println("  message " + m));
        if (!result.isSuccess()) {
            System.out.println("  view " + result.getOnlineViewId() + " " + result.getOnlineQueryParams());
        }
    }
}
