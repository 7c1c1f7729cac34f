/*
 * Tests ApplyPayUpdateBaseAmtOp on submit: base amounts on the header and rows are recomputed from
 * the settlement amounts and baserate, rounded to 2 decimals, and saved along with the bill.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApplyPayUpdateBaseAmtOpTest {
    @Test
    void baseAmountsRecomputedFromSettlementAmountsAndSaved() {
        data("""
                {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 2}],
                 "ap_payapply": {"refs": {"settlecurrency": "bd_currency", "basecurrency": "bd_currency"}, "rows": [
                   {"id": 1, "billno": "USD", "settlecurrency": 2, "basecurrency": 1, "baserate": 7.1234,
                    "appseleamount": 100.00, "aprseleamount": 80.00, "appbaseamount": 1.00,
                    "entry": [{"e_appseleamount": 100.00, "e_approvedseleamt": 80.00}]},
                   {"id": 2, "billno": "CNY", "settlecurrency": 1, "basecurrency": 1, "baserate": 0,
                    "appseleamount": 50.00, "aprseleamount": 50.00, "entry": []}]}}
                """);
        run("ap_payapply", "submit", null, List.of(new ApplyPayUpdateBaseAmtOp()));
        DynamicObject usd = BusinessDataServiceHelper.loadSingle(1L, "ap_payapply");
        // 100.00 × 7.1234 = 712.34, which replaces the seeded 1.00.
        assertEquals(new BigDecimal("712.34"), usd.getBigDecimal("appbaseamount"));
        // 80.00 × 7.1234 = 569.872, which rounds to 569.87 on both the header and the row.
        assertEquals(new BigDecimal("569.87"), usd.getBigDecimal("aprbaseamount"));
        DynamicObject row = usd.getDynamicObjectCollection("entry").get(0);
        assertEquals(new BigDecimal("569.87"), row.getBigDecimal("e_approvedbaseamt"));
        assertEquals("B", usd.getString("billstatus"));
        // With settlement and base currency both CNY and baserate 0, aprbaseamount still equals
        // the 50.00 settlement amount, not 50.00 × 0.
        assertEquals(new BigDecimal("50.00"), BusinessDataServiceHelper.loadSingle(2L, "ap_payapply").getBigDecimal("aprbaseamount"));
    }
}
