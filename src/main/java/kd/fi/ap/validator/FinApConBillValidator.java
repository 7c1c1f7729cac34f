/*
 * Rejects payable bills whose detail rows come from a purchase order that has a purchase contract
 * upstream but carry no contract id themselves. validate first asks validateOpen whether the
 * control item is on. It then makes one pass to gather purchase order ids and entry ids for rows
 * with an empty contract, and asks BOTPNewHelper which of those orders trace back to a
 * conm_purcontract. A second pass builds at most one message per offending bill, and all messages
 * are joined with line breaks into a single KDBizException.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

import org.apache.commons.lang3.StringUtils;

public class FinApConBillValidator {
    public void validate(DynamicObject[] bills) {
        // When the control item is missing or disabled, the method returns before reading any row,
        // so every bill passes unchecked.
        boolean validatorOpen = validateOpen();
        if (!validatorOpen) {
            return;
        }
        // 过滤出采购订单核心单据时，核心单据ID和核心单据分录ID存入集合。
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> coreBillEntryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("corebilltype");
                if (!"pm_purorderbill".equals(coreBillType)) {
                    continue;
                }
                // 核心单据、核心单据分录必须有值
                long coreBillId = row.getLong("corebillid");
                long coreBillEntryId = row.getLong("corebillentryid");
                // A purchase-order row lacking either id cannot be traced upstream, so it is left
                // out of the lookup.
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                // 合同为空
                long conBillId = row.getLong("e_conbillid");
                if (conBillId == 0) {
                    coreBillIds.add(coreBillId);
                    coreBillEntryIds.add(coreBillEntryId);
                }
            }
        }
        // 核心单据为空时不做校验
        if (coreBillIds.size() == 0 || coreBillEntryIds.size() == 0) {
            return;
        }
        // 上游核心单据关联合同校验
        Map<Long, List<Long>> purBillIdToconBillIds = BOTPNewHelper.loadNearSourceBillIds("pm_purorderbill", "billentry", coreBillIds.toArray(new Long[0]), coreBillEntryIds.toArray(new Long[0]), "conm_purcontract");
        if (purBillIdToconBillIds.size() == 0) {
            return;
        }

        // 遍历分录，对合同为空的行，判断对应上游是否关联了合同，关联了就抛异常
        List<String> messages = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            // 获取单据编号
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                // Rows carrying an expense bill tag are exempt in this pass, even though the first
                // pass still collected their ids.
                String expenseBillIds = row.getString("e_expensebillids_tag");
                boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
                if (isExpenseBill) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                if (!"pm_purorderbill".equals(coreBillType)) {
                    continue;
                }
                // 核心单据
                long coreBillId = row.getLong("corebillid");
                // 合同
                long conBillId = row.getLong("e_conbillid");
                // The lookup uses only the order id, not the entry id, so every empty-contract row
                // pointing at an order that is a key in the map fails. For example, once order
                // 1001 is a key, any such row on 1001 is reported.
                if (conBillId == 0 && purBillIdToconBillIds.get(coreBillId) != null) {
                    String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：上游存在采购合同时，当前单据须记录“合同ID”信息，请前往“开发服务云>单据转换开发>转换规则>字段映射”检查明细行“合同ID”字段映射的配置。", "FinApConBillValidator_0", "fi-ap-opplugin"), billNo);
                    messages.add(msg);
                    // 下一张，跳出。
                    break;
                }
            }
        }
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * Looks up the single arap_execcontrol record numbered SZJK-PRE-0081 and returns its enable
     * flag; a missing record counts as off.
     */
    private boolean validateOpen() {
        // 控制项存在且启用时才做校验
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable", new QFilter[]{new QFilter("number", "in", new String[]{"SZJK-PRE-0081"})});
        if (execcontrol == null) {
            return false;
        }
        return execcontrol.getBoolean("enable");
    }
}
