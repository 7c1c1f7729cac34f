// Stand-in for the business platform (not the platform's code): calls into other programs' services.
// Only the control-date service is known here. It answers from the records of "dmw_controldate"
// ({"app": "ap", "org": 100, "controldate": "2026-03-01"}): {"data": {org id: "yyyy-MM-dd"}} for the
// asked orgs that have one, an empty map when none has.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String appCloud, String app, String service, String method, Object... args) {
        if (!"GetControlDateByOrg".equals(method)) {
            throw new KDException("no stand-in for " + appCloud + "/" + app + "/" + service + "." + method);
        }
        QFilter filter = new QFilter("app", "=", args[0]);
        filter.and("org", "in", (Collection<?>) args[1]);
        Map<Long, String> dates = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("dmw_controldate", "org,controldate", filter.toArray())) {
            dates.put(row.getLong("org"), row.getString("controldate"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", dates);
        return result;
    }
}
