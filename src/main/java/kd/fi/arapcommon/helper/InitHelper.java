/*
 * Looks up an organisation's initialisation record in the AP or AR init entity given at
 * construction. Each getInitId call queries again, so nothing is cached.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的初始化记录（ap_init / ar_init）
 */
public class InitHelper {
    private final long orgId;
    private final String initEntity;

    public InitHelper(long orgId, String initEntity) {
        this.orgId = orgId;
        this.initEntity = initEntity;
    }

    /** 组织初始化记录的主键，组织没有初始化记录时为 null */
    public Long getInitId() {
        DynamicObject init = QueryServiceHelper.queryOne(initEntity, "id", new QFilter("org", "=", orgId).toArray());
        return init == null ? null : init.getLong("id");
    }
}
