/*
 * Tests ApplyPayBillConmAmtValidator. An arap_execcontrol row binds it to ap_payapply audit and
 * submit, and it refuses pay applies when the approved amounts summed per purchase contract go
 * beyond the contract total plus tolerance. The submit runs through OperationEngine with a bare
 * ArapBaseOp, so the validator comes in through the exec-control row rather than being passed by
 * the test.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.OperationEngine;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

class ApplyPayBillConmAmtValidatorTest {
    /**
     * Two slots: the pay apply number, then the contract numbers found over the limit.
     */
    private static final String MSG = "单据编号“%s”按采购合同查询的付款申请单累计未关闭态“核准金额”与关闭态“已付金额”之和，"
            + "超过采购合同“价税合计”容差范围，请修改下列核心单据编号对应的明细行或修改容差方案后重试：%s。";

    /**
     * Ends with a comma so bills can be joined ahead of the fixed history rows 8 and 9. Each bill
     * has one entry whose core bill type is the purchase contract, with payment type 11 and
     * supplier 201.
     */
    private static String bill(int id, String org, String contract, String amount) {
        return """
                {"id": %d, "billno": "PA-%d", "billstatus": "A", "settleorg": %s, "settlecurrency": 1, "paycurrency": 1,
                 "entry": [{"e_asstact": 201, "e_corebilltype": "conm_purcontract", "e_paymenttype": 11,
                   "e_conbillnumber": "%s", "e_approvedamt": %s}]},
                """.formatted(id, id, org, contract, amount);
    }

    /**
     * Contracts are matched by billno, and their org comes from the entry's entrysettleorg.
     */
    private static String contract(String no, String org, String total, boolean allowOverPay) {
        return """
                {"billno": "%s", "settlecurrency": 1, "totalallamount": %s, "invoicesupplier": 201, "isallowoverpay": %s,
                 "billentry": [{"entrysettleorg": %s}]}""".formatted(no, total, allowOverPay, org);
    }

    @Test
    void contractSumsBeyondToleranceRefusedOnSubmitThroughExecControl() {
        // Only org 100 has a tolerance row, at a 5% ratio. CT-2 passes because 300 is at most
        // 290×1.05=304.5; H-DRAFT's 900 does not count because it is in status A. CT-3 allows
        // overpay, so 5000 passes, and CT-5's 50 is within 100. Only bills 1 to 5 are submitted,
        // while bills 8 and 9 act as history.
        data("""
                {"bd_currency": [{"id": 1, "amtprecision": 2}],
                 "bd_paymenttype": [{"id": 11, "biztype": "202"}],
                 "bd_supplier": [{"id": 201, "masterid": 201}],
                 "arap_execcontrol": [{"number": "C1", "enable": true, "entity": "ap_payapply", "operation": "audit, submit",
                   "validator": "kd.fi.ap.validator.ApplyPayBillConmAmtValidator"}],
                 "ap_tolerancescheme": [{"enable": true, "billentity": "ap_payapply", "contrastentity": "conm_purcontract",
                   "org": 100, "amount": 0.00, "ratio": 5.00}],
                 "conm_purcontract": [""" + String.join(",", contract("CT-1", "100", "1000.00", false),
                contract("CT-2", "100", "290.00", false), contract("CT-3", "100", "100.00", true),
                contract("CT-4", "200", "100.00", false), contract("CT-5", "200", "100.00", false)) + """
                 ],
                 "ap_payapply": {"refs": {"settlecurrency": "bd_currency", "paycurrency": "bd_currency",
                   "entry.e_paymenttype": "bd_paymenttype", "entry.e_asstact": "bd_supplier"}, "rows": ["""
                + bill(1, "100", "CT-1", "700.00") + bill(2, "100", "CT-2", "300.00") + bill(3, "100", "CT-3", "5000.00")
                + bill(4, "200", "CT-4", "150.00") + bill(5, "200", "CT-5", "50.00") + """
                 {"id": 8, "billno": "H-OPEN", "billstatus": "C", "settleorg": 100, "settlecurrency": 1, "paycurrency": 1,
                  "entry": [{"e_asstact": 201, "e_conbillnumber": "CT-1", "e_approvedamt": 200.00, "e_closestatus": "A"},
                            {"e_asstact": 201, "e_conbillnumber": "CT-1", "e_approvedamt": 900.00, "e_paidamt": 200.00, "e_closestatus": "B"}]},
                 {"id": 9, "billno": "H-DRAFT", "billstatus": "A", "settleorg": 100, "settlecurrency": 1, "paycurrency": 1,
                  "entry": [{"e_asstact": 201, "e_conbillnumber": "CT-2", "e_approvedamt": 900.00}]}]}}
                """);
        // CT-1: 700 + 200 + 200（已关闭行取已付） = 1100 > 1000 × 105%；CT-4 无容差方案且超过合同金额
        assertEquals(List.of("PA-1: " + MSG.formatted("PA-1", "CT-1"), "PA-4: " + MSG.formatted("PA-4", "CT-4")),
                messages(OperationEngine.execute("ap_payapply", "submit", BusinessDataServiceHelper.load(new Object[] {1L, 2L, 3L, 4L, 5L},
                        "ap_payapply", "id"), OperateOption.create(), List.of(new ArapBaseOp() { }), List.of())));
    }
}
