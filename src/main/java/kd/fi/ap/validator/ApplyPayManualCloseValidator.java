/*
 * Blocks a whole-bill manual close when any entry is already fully paid. validate checks only when
 * the selectrows option is empty, meaning no rows were chosen. getEntryAmtValidateMsg collects the
 * seq of each fully paid entry and builds one message per bill, or returns null when no entry
 * qualifies.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 关闭校验器：整单关闭
 * 未选择行时，存在已完全付款的明细行则不允许整单关闭
 * 
 */
public class ApplyPayManualCloseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        String selectRowsStr = getOption().getVariableValue("selectrows", null);
        if (StringUtils.isEmpty(selectRowsStr)) {
            for (ExtendedDataEntity data : datas) {
                String msg = getEntryAmtValidateMsg(data.getDataEntity());
                if (StringUtils.isNotEmpty(msg)) {
                    addErrorMessage(data, msg);
                }
            }
        }

    }

    private String getEntryAmtValidateMsg(DynamicObject bill) {
        List<Integer> entrySeq = new ArrayList<>(8);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal approvedamt = entry.getBigDecimal("e_approvedamt").abs();
            BigDecimal paidamt = entry.getBigDecimal("e_paidamt").abs();
            // Absolute values make red and blue rows compare the same way. Approved -100 with paid
            // -100 gives 100 <= 100, so the row counts as fully paid. An entry with both amounts
            // zero also counts.
            if (approvedamt.compareTo(paidamt) <= 0) {
                entrySeq.add(entry.getInt("seq"));
            }
        }
        if (entrySeq.isEmpty()) {
            return null;
        }
        // entrySeq.toString() renders as, for example, [1, 3] and fills the row placeholder.
        return ResManager.loadKDString("明细第%s行已完全付款，不允许整单关闭。", "ApplyPayManualCloseValidator_0",
                "fi-ap-opplugin", entrySeq.toString());
    }
    
}
