/*
 * Builds one close-check message from many per-bill findings, merging bills that share a bill name
 * and reason into one clause.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.helper.CloseAccountHelper;

/**
 * 关账校验的公共部分
 */
public class CloseAccountValidatorBase {
    /** 按单据类型与原因合并的明细，如“财务应付单（AP-1、AP-2）未审批；” */
    public static String collectCloseErrorMessage(List<Map<String, Object>> validateInfos) {
        Map<String, List<String>> billNos = new LinkedHashMap<>();
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> info : validateInfos) {
            // LinkedHashMap keeps groups in the order each name and reason was first seen.
            String key = info.get(CloseAccountHelper.BILL_NAME) + "|" + info.get(CloseAccountHelper.REASON);
            // The first finding of a group supplies the bill name and reason that are printed.
            groups.putIfAbsent(key, info);
            // A null bill number prints as "null" through String.valueOf.
            billNos.computeIfAbsent(key, k -> new ArrayList<>()).add(String.valueOf(info.get(CloseAccountHelper.BILL_NO)));
        }
        StringBuilder message = new StringBuilder();
        groups.forEach((key, info) -> message.append(ResManager.loadKDString("%1$s（%2$s）%3$s；", "CloseAccountValidatorBase_0", "fi-arapcommon",
                info.get(CloseAccountHelper.BILL_NAME), String.join("、", billNos.get(key)), info.get(CloseAccountHelper.REASON))));
        return message.toString();
    }
}
