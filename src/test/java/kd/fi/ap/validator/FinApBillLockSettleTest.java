/*
 * Tests validators that refuse an operation when a source payable is fully settled or has its
 * whole unsettled amount locked. FinApBillLockSettleCheckValidatorFromHeader reads the source from
 * the bill header, and FinApBillLockSettleCheckValidatorFromEntry reads it from each row of the
 * named entry. LiquidationFinApLockSettleValidator checks detail rows or plan rows depending on
 * the org's settle parameter. Every test seeds PAYABLES together with the bills under test, and
 * the expected messages start with "null:".
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FinApBillLockSettleTest {
    /** Payable 1 is free, 2 is fully locked on its detail rows but free on its plan rows, 3 is fully settled. */
    private static final String PAYABLES = """
            "ap_finapbill": {"refs": {"org": "bos_org"}, "rows": [
              {"id": 1, "billno": "FREE", "org": 100, "pricetaxtotal": 100.00, "unsettleamount": 100.00,
               "detailentry": [{"unsettleamt": 100.00, "lockedamt": 40.00}], "planentity": [{"unplansettleamt": 100.00}]},
              {"id": 2, "billno": "LOCKED", "org": 100, "pricetaxtotal": 100.00, "unsettleamount": 60.00,
               "detailentry": [{"unsettleamt": 60.00, "lockedamt": 60.00}, {"unsettleamt": 0}],
               "planentity": [{"unplansettleamt": 60.00, "planlockedamt": 10.00}]},
              {"id": 3, "billno": "SETTLED", "org": 100, "pricetaxtotal": 100.00, "unsettleamount": 0,
               "detailentry": [{"unsettleamt": 0}]}]},
            "bos_org": [{"id": 100, "number": "O1"}],
            """;

    /**
     * Reseeds all data on each call, so earlier calls leave nothing behind. PB's source is a
     * receivable bill (ar_finarbill) that points at the locked payable id 2, and no call expects a
     * message for it.
     */
    private static OperationResult payApplyFrom(long payable) {
        data("{" + PAYABLES + """
                "ap_payapply": [{"id": 11, "billno": "PA", "billstatus": "A", "sourcebilltype": "ap_finapbill", "sourcebillid": %d},
                                {"id": 12, "billno": "PB", "sourcebilltype": "ar_finarbill", "sourcebillid": 2}]}
                """.formatted(payable));
        return validate("ap_payapply", "submit", new FinApBillLockSettleCheckValidatorFromHeader());
    }

    @Test
    void headerSourceLockedOrSettledRefusesTheOperation() {
        // Payable 1 still has 60 of its 100 unsettled free on its detail row. Payable 2 has all 60
        // locked, and payable 3 has nothing left unsettled.
        assertTrue(payApplyFrom(1).isSuccess());
        assertEquals(List.of("null: 应付单LOCKED的未结算金额已全部锁定，不允许操作。"), messages(payApplyFrom(2)));
        assertEquals(List.of("null: 应付单SETTLED已完全结算，不允许操作。"), messages(payApplyFrom(3)));
        // The last run was refused, and PA still has its seeded status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(11L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void entrySourcesAreCheckedRowByRow() {
        // The middle row's source id 0 yields no message; only the row pointing at payable 2 is
        // refused.
        data("{" + PAYABLES + """
                "ap_paybill": [{"id": 21, "billno": "PAY", "sourcebilltype": "ap_finapbill",
                                "entry": [{"sourcebillid": 1}, {"sourcebillid": 0}, {"sourcebillid": 2}]}]}
                """);
        OperationResult result = validate("ap_paybill", "submit", new FinApBillLockSettleCheckValidatorFromEntry("entry"));
        assertEquals(List.of("null: 应付单LOCKED的未结算金额已全部锁定，不允许操作。"), messages(result));
    }

    @Test
    void liquidationChecksPlanRowsUnderTheOrgsSettleParameter() {
        // The fragment closes the whole document, so it has to be appended last.
        String liquidation = """
                "ap_liquidation": [{"id": 31, "billno": "LQ", "sourcebilltype": "ap_finapbill", "entryentity": [{"sourcebillid": 2}]}]}
                """;
        data("{" + PAYABLES + liquidation);
        assertEquals(List.of("null: 应付单LOCKED的未结算金额已全部锁定，不允许操作。"),
                messages(validate("ap_liquidation", "settle", new LiquidationFinApLockSettleValidator())));
        // With ap_settleparam 1 for org 100 the plan rows are checked, and 50 of payable 2's 60
        // are free there, so the run passes. Without this record the fully locked detail rows
        // refuse it.
        data("{\"arap_appparam\": [{\"org\": 100, \"app\": \"ap\", \"ap_settleparam\": 1}]," + PAYABLES + liquidation);
        assertTrue(validate("ap_liquidation", "settle", new LiquidationFinApLockSettleValidator()).isSuccess());
    }
}
