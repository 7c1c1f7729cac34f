/*
 * Checks that pay-apply bills may be closed. A bill in status D is rejected as already closed, and
 * one in neither C nor E is rejected as not closable. When the operation carries a selectrows
 * variable, each selected entry row that is not open is then reported by its seq. A bill that
 * fails a status check skips the row check.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 关闭校验器：单据须已审核或部分关闭且未关闭，所选明细行须未关闭
 */
public class ApplyPayClosePayValidator extends AbstractValidator {

    @Override
    public void validate() {
        String selectRowsStr = getOption().getVariableValue("selectrows", null);
        // selectrows holds a JSON list of entry ids. An empty or absent variable leaves selectRows
        // null, and then only bill status is checked.
        List<?> selectRows = StringUtils.isEmpty(selectRowsStr) ? null : SerializationUtils.fromJsonString(selectRowsStr, List.class);
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            String billStatus = bill.getString("billstatus");
            if ("D".equals(billStatus)) {
                addErrorMessage(data, ResManager.loadKDString("付款申请单已关闭，不能重复关闭。", "ApplyPayClosePayValidator_0", "fi-ap-opplugin"));
                // continue keeps a bill to one status message, so a closed bill is not also
                // reported for its rows.
                continue;
            }
            if (!"C".equals(billStatus) && !"E".equals(billStatus)) {
                addErrorMessage(data, ResManager.loadKDString("只有已审核或部分关闭的付款申请单才能关闭。", "ApplyPayClosePayValidator_1", "fi-ap-opplugin"));
                continue;
            }
            if (selectRows == null) {
                continue;
            }
            // 所选行中已关闭的行
            List<Integer> closedSeq = new ArrayList<>(8);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // A row is checked only if its id is in the selection, and any close status other
                // than A counts as already closed.
                if (selectRows.contains(entry.getLong("id")) && !"A".equals(entry.getString("e_closestatus"))) {
                    closedSeq.add(entry.getInt("seq"));
                }
            }
            if (!closedSeq.isEmpty()) {
                // All closed rows of one bill share one message; for example, closed rows 2 and 5
                // fill the placeholder with [2, 5].
                addErrorMessage(data, ResManager.loadKDString("明细第%s行已关闭，不能重复关闭。", "ApplyPayClosePayValidator_2",
                        "fi-ap-opplugin", closedSeq.toString()));
            }
        }
    }
}
