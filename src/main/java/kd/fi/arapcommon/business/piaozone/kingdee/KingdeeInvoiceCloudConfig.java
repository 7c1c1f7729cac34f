/*
 * Loads the invoice-cloud configuration rows for a set of organizations in one query and indexes
 * them by organization id.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票云组织配置：按组织读取 er_invoicecloudconfig
 */
public class KingdeeInvoiceCloudConfig {
    public static final String ENTITY = "er_invoicecloudconfig";

    /** 组织 id → 该组织的发票云配置；未配置的组织不在结果中 */
    public static Map<Long, DynamicObject> getErConfigByOrg(Set<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        // Only id, org and identicalpartyinvcom are loaded, so callers can read just these fields.
        DynamicObject[] configs = BusinessDataServiceHelper.load(ENTITY, "id,org,identicalpartyinvcom", new QFilter("org", "in", orgIds).toArray());
        for (DynamicObject config : configs) {
            // If several rows share an org, the last one loaded replaces the earlier ones.
            result.put(config.getLong("org.id"), config);
        }
        return result;
    }
}
