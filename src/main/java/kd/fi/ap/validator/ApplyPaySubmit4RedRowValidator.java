/*
 * On submit, checks that approved amounts stay between zero and the matching apply amount, both on
 * the bill header and on every entry. It also checks that each entry's apply amount has the same
 * sign as its payable amount and does not go past it. validate runs checkAmount once for the
 * header with a null seq, then once per entry with that entry's seq. The payable check follows,
 * unless the isnotcheckapplyamt setting is on. Errors are only accumulated, so one bill can
 * collect several messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 提交校验器：核准金额须在0与申请金额之间
 * 明细申请金额（未配置isnotcheckapplyamt时）：
 * 蓝：0<申请金额<=应付金额
 * 红：应付金额<=申请金额<0
 * 
 */
public class ApplyPaySubmit4RedRowValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Read once per validate call. Only the exact string true disables the entry
        // apply-versus-payable check; any other value, or none, keeps it.
        String isNotCheckApplyAmt = StdConfig.get("isnotcheckapplyamt");
        boolean isNotCheckApplyAmtBoolean = "true".equals(isNotCheckApplyAmt);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyPayBill = dataEntity.getDataEntity();
            BigDecimal applyAmount = applyPayBill.getBigDecimal("applyamount");
            BigDecimal appseleAmount = applyPayBill.getBigDecimal("appseleamount");
            BigDecimal approvalAmount = applyPayBill.getBigDecimal("approvalamount");
            BigDecimal aprseleAmount = applyPayBill.getBigDecimal("aprseleamount");
            // A null seq tells checkAmount to use the header wording instead of a row-numbered
            // message.
            checkAmount(dataEntity, applyAmount, appseleAmount, approvalAmount, aprseleAmount, null);

            DynamicObjectCollection entries = applyPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal entryPayAmount = entry.getBigDecimal("e_payamount");
                BigDecimal entryApplyAmount = entry.getBigDecimal("e_applyamount");
                BigDecimal entryAppseleAmount = entry.getBigDecimal("e_appseleamount");
                BigDecimal entryApprovedAmt = entry.getBigDecimal("e_approvedamt");
                BigDecimal entryApprovedseleAmt = entry.getBigDecimal("e_approvedseleamt");
                checkAmount(dataEntity, entryApplyAmount, entryAppseleAmount, entryApprovedAmt, entryApprovedseleAmt,
                        entry.getString("seq"));
                // Skips only the apply-versus-payable rules; checkAmount above has already run for
                // this entry.
                if (isNotCheckApplyAmtBoolean) continue;
                // Blue row: with payable 100, an apply amount of 0 or -5 fails the first test and
                // 150 fails the second, while 1 through 100 pass. A zero payable amount matches
                // neither this rule nor the red one below.
                if (entryPayAmount.compareTo(BigDecimal.ZERO) > 0
                        && (BigDecimal.ZERO.compareTo(entryApplyAmount) >= 0 || entryApplyAmount.compareTo(entryPayAmount) > 0)) {
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("明细第%s行，申请金额应大于0并且小于等于应付金额，请检查。",
                                            "ApplyPaySubmit4RedRowValidator_0", "fi-ap-opplugin",
                                            new Object[0]),
                            entry.getString("seq")));
                }
                // The red row mirrors the blue rule. With payable -100, apply amounts from -100 up
                // to -1 pass, while 0, 10 or -150 fail.
                if (entryPayAmount.compareTo(BigDecimal.ZERO) < 0
                        && (BigDecimal.ZERO.compareTo(entryApplyAmount) <= 0 || entryApplyAmount.compareTo(entryPayAmount) < 0)) {
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("明细第%s行，申请金额应大于等于应付金额并且小于等于0，请修改。",
                                            "ApplyPaySubmit4RedRowValidator_1", "fi-ap-opplugin",
                                            new Object[0]),
                                    entry.getString("seq")));
                }
            }

        }
    }

    /**
     * Applies the same sign-bounded rule to two pairs: apply and approved in the bill currency,
     * then apply and approved in the settlement currency. For a positive apply value the approved
     * value must lie in [0, apply], and for a negative one in [apply, 0]. A zero apply value
     * leaves approved unchecked. Each pair's two tests are exclusive, so there is at most one
     * message per pair, and seq picks header or row wording.
     */
    private void checkAmount(ExtendedDataEntity dataEntity, BigDecimal applyAmount, BigDecimal appseleAmount, BigDecimal approvalAmount, BigDecimal aprseleAmount, String seq) {
        // Apply 100: approved -1 fails the first test and 120 fails the second, while 0 and 100
        // pass.
        if (applyAmount.compareTo(BigDecimal.ZERO) > 0
                && (BigDecimal.ZERO.compareTo(approvalAmount) > 0 || approvalAmount.compareTo(applyAmount) > 0)) {
            if (seq == null)
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额应大于等于0并且小于等于申请金额，请检查。",
                                "ApplyPaySubmit4RedRowValidator_2", "fi-ap-opplugin", new Object[0]));
            else
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("明细第%s行，核准金额应大于等于0并且小于等于申请金额，请检查。",
                                        "ApplyPaySubmit4RedRowValidator_3", "fi-ap-opplugin", new Object[0]),
                                        seq));
        }
        // Apply -100: approved 10 fails the first test and -120 fails the second, while 0 and -100
        // pass.
        if (applyAmount.compareTo(BigDecimal.ZERO) < 0
                && (BigDecimal.ZERO.compareTo(approvalAmount) < 0 || approvalAmount.compareTo(applyAmount) < 0)) {
            if (seq == null)
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额应大于等于申请金额并且小于等于0,请检查。",
                                "ApplyPaySubmit4RedRowValidator_4", "fi-ap-opplugin", new Object[0]));
            else
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("明细第%s行，核准金额应大于等于申请金额并且小于等于0，请检查。",
                                        "ApplyPaySubmit4RedRowValidator_5", "fi-ap-opplugin", new Object[0]),
                                        seq));
        }
        // The same rule for the settlement-currency amounts, checked independently of the result
        // for the bill-currency pair.
        if (appseleAmount.compareTo(BigDecimal.ZERO) > 0
                && (BigDecimal.ZERO.compareTo(aprseleAmount) > 0 || aprseleAmount.compareTo(appseleAmount) > 0)) {
            if (seq == null)
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额折结算币应大于等于0并且小于等于申请金额折结算币，请检查。",
                                "ApplyPaySubmit4RedRowValidator_6", "fi-ap-opplugin", new Object[0]));
            else
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("明细第%s行，核准金额折结算币应大于等于0并且小于等于申请金额折结算币，请检查。",
                                        "ApplyPaySubmit4RedRowValidator_7", "fi-ap-opplugin", new Object[0]),
                                        seq));
        }
        if (appseleAmount.compareTo(BigDecimal.ZERO) < 0
                && (BigDecimal.ZERO.compareTo(aprseleAmount) < 0 || aprseleAmount.compareTo(appseleAmount) < 0)) {
            if (seq == null)
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额折结算币应大于等于申请金额折结算币并且小于等于0，请检查。",
                                "ApplyPaySubmit4RedRowValidator_8", "fi-ap-opplugin", new Object[0]));
            else
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("明细第%s行，核准金额折结算币应大于等于申请金额折结算币并且小于等于0，请检查。",
                                        "ApplyPaySubmit4RedRowValidator_9", "fi-ap-opplugin", new Object[0]),
                                        seq));
        }
    }
}
