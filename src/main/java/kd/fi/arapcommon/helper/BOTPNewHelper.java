/*
 * Walks link records upward, breadth-first, from each given bill until it reaches links whose
 * source is of the wanted entity type, and groups the ids found per starting bill. Each starting
 * bill gets its own queue and visited set, so no tracing work is shared between bills.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据关联追溯：关联记录 botp_link（entity、billid、entryid 为下游，sourceentity、sourcebillid、sourceentryid 为上游）
 */
public class BOTPNewHelper {
    public static final String LINK_ENTITY = "botp_link";
    private static final String SELECT = "sourceentity,sourcebillid,sourceentryid";

    /**
     * 单据ID → 最近的 sourceEntity 类型上游单据ID；逐级向上追溯，找不到该类型上游的单据不在结果中。
     * 分录ID全局唯一，entryKey 仅标明其所在分录。
     */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            String sourceEntity) {
        Map<Long, List<Long>> result = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            QFilter filter = new QFilter("entity", "=", entity).and("billid", "=", billId);
            // The entry restriction applies only to the first query; later levels follow each
            // source row on its own.
            if (entryIds != null && entryIds.length > 0) {
                filter.and("entryid", "in", entryIds);
            }
            // The queue is seeded with the bill's direct upstream links. Polling from the front
            // and appending at the back gives breadth-first order.
            Deque<DynamicObject> links = new ArrayDeque<>(QueryServiceHelper.query(LINK_ENTITY, SELECT, filter.toArray()));
            Set<String> traced = new HashSet<>();
            Set<Long> sourceBillIds = new LinkedHashSet<>();
            while (!links.isEmpty()) {
                DynamicObject link = links.poll();
                String srcEntity = link.getString("sourceentity");
                long srcBillId = link.getLong("sourcebillid");
                long srcEntryId = link.getLong("sourceentryid");
                // A match is recorded and not traced further, so along each path only the nearest
                // bill of the wanted type is kept.
                if (sourceEntity.equals(srcEntity)) {
                    sourceBillIds.add(srcBillId);
                } else if (traced.add(srcEntity + "/" + srcBillId + "/" + srcEntryId)) {
                    // 非目标类型的上游，继续追溯其上游
                    QFilter upFilter = new QFilter("entity", "=", srcEntity).and("billid", "=", srcBillId);
                    // The entity/bill/entry key in traced stops cycles and repeated queries; a
                    // zero source entry id leaves the upward query unrestricted by entry.
                    if (srcEntryId != 0L) {
                        upFilter.and("entryid", "=", srcEntryId);
                    }
                    links.addAll(QueryServiceHelper.query(LINK_ENTITY, SELECT, upFilter.toArray()));
                }
            }
            // Bills with no upstream of the wanted type are left out instead of being mapped to an
            // empty list; the LinkedHashSet drops duplicate ids and keeps discovery order.
            if (!sourceBillIds.isEmpty()) {
                result.put(billId, new ArrayList<>(sourceBillIds));
            }
        }
        return result;
    }
}
