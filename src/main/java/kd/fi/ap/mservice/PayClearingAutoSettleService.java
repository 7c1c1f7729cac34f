/*
 * Reuses the liquidation settle flow unchanged and overrides only the two row-field key methods,
 * so the parent's row updates and header re-summing work on these payment fields.
 */
package kd.fi.ap.mservice;

/**
 * 付款核销：源单为付款单（ap_paidbill、cas_paybill）时，清算行按付款单分录的
 * 未结算金额 e_unsettledamt 核销，已结算金额记入 e_settledamt，其余同清算单自动核销。
 */
public class PayClearingAutoSettleService extends LiquidationAutoSettleService {

    @Override
    protected String rowUnsettleKey() {
        return "e_unsettledamt";
    }

    @Override
    protected String rowSettledKey() {
        return "e_settledamt";
    }
}
