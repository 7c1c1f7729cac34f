/*
 * Tests checks on payable bills and estimated payables, run through the operation flow or, for
 * FinApConBillValidator, called directly. Each test seeds data with data(), sometimes twice with
 * one control switch flipped, and compares the messages. Per-bill messages start with the bill
 * number, while a configuration error or an exception carries a single message.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.run;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.CheckPlugIn;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.OperationEngine;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/** Checks of payable bills (ap_finapbill) and estimated payables (ap_busbill), run as the platform runs them. */
class PayableChecksTest {

    @Test
    void adjustmentSignRulesAndPaymentPropertyAgainstSource() {
        // SRC, the source of both adjustments, has no payproperty. OVERDUE is an overdue-interest
        // adjustment whose second row has tax -1.00, and its payproperty 2 is not amount-based.
        // REBATE is a rebate with a total of 0.00 and the amount-based payproperty 1.
        data("""
                {"bd_billtype": [{"id": 1, "number": "ApFin_borr_BT_S"}],
                 "ap_payproperty": [{"id": 1, "isbasedonamt": true}, {"id": 2, "isbasedonamt": false}],
                 "ap_finapbill": {"refs": {"billtypeid": "bd_billtype", "payproperty": "ap_payproperty"}, "rows": [
                  {"id": 1, "billno": "SRC", "billtypeid": 1, "iswrittenoff": true, "pricetaxtotal": 10.00},
                  {"id": 2, "billno": "OVERDUE", "billtypeid": 1, "adjusttype": "overdue", "sourcebilltype": "ap_finapbill",
                   "sourcebillid": 1, "payproperty": 2, "pricetaxtotal": 10.00, "detailentry": [{"e_amount": 10.00}, {"e_tax": -1.00}]},
                  {"id": 3, "billno": "REBATE", "billtypeid": 1, "adjusttype": "rebate", "sourcebilltype": "ap_finapbill",
                   "sourcebillid": 1, "payproperty": 1, "pricetaxtotal": 0.00, "detailentry": [{"e_amount": -10.00}]}]}}
                """);
        // OVERDUE's first row is not reported, and OVERDUE passes the property check. REBATE fails
        // both the sign rule and the property rule, since an upstream with no property calls for
        // the quantity basis.
        assertEquals(List.of("OVERDUE: 分录第2行：“调整类型”为逾期利息，请将“金额”和“税额”修改为正数。",
                "REBATE: “调整类型”为返利折扣，请将“应付金额”修改为负数。",
                "REBATE: 上游“款项性质”为空，调整单“款项性质”需要设置为“数量基准”。"),
                messages(validate("ap_finapbill", "submit", new FinApAdjustValidator())));
    }

    @Test
    void payDimensionAgainstSourceEntriesAndItsConfiguration() {
        // Source row 501 has dimension 5, 502 has 7 and 503 has none. SAME combines 501 and 503
        // and passes, while MIXED combines 501 and 502 and is refused.
        String bills = """
                "ap_busbill": [{"id": 50, "entry": [{"id": 501, "e_paydim": 5}, {"id": 502, "e_paydim": 7}, {"id": 503}]}],
                "arap_recpaydim": [{"id": 5, "name": "D5", "memberentry": [{"entity": "ap_finapbill", "entrykey": "detailentry", "field": "e_project"}]}],
                "ap_finapbill": {"refs": {"paydimension": "arap_recpaydim"}, "rows": [
                  {"id": 1, "billno": "SAME", "paydimension": 5, "sourcebilltype": "ap_busbill",
                   "detailentry": [{"e_sourcebillid": 50, "e_sourcebillentryid": 501, "e_project": 1}, {"e_sourcebillentryid": 503}]},
                  {"id": 2, "billno": "MIXED", "paydimension": 5, "sourcebilltype": "ap_busbill",
                   "detailentry": [{"e_sourcebillid": 50, "e_sourcebillentryid": 501, "e_project": 1}, {"e_sourcebillentryid": 502}]}]}
                """;
        data("{" + bills + """
                , "arap_paydimconfig": [{"sourcebilltype": "ap_busbill", "entryfield": true, "entrykey": "entry", "paydimfield": "e_paydim"}]}
                """);
        assertEquals(List.of("MIXED: 明细分录行的来源单据分录【付款维度】不同，不允许保存/提交！"),
                messages(validate("ap_finapbill", "submit", new FinApBillPayDimValidator())));
        // With entryfield false and no entrykey the configuration is refused as a whole: the error
        // is the result's single message and names the source type.
        data("{" + bills + """
                , "arap_paydimconfig": [{"sourcebilltype": "ap_busbill", "entryfield": false, "paydimfield": "e_paydim"}]}
                """);
        assertEquals("开发平台-应付-扩展设置-收付款维度配置错误：源单类型[ap_busbill]的配置错误，请检查！",
                validate("ap_finapbill", "submit", new FinApBillPayDimValidator()).getMessage());
    }

    @Test
    void purchaseOrderWithContractUpstreamNeedsContractId() {
        // Purchase order 100 row 1001 links back to purchase application 300 row 3001, which links
        // to contract 200, so every bill has a contract upstream. HASCON records the contract id
        // 200 and EXPENSE records an expense tag, while NOCON records neither.
        String links = """
                "botp_link": [
                  {"entity": "pm_purorderbill", "billid": 100, "entryid": 1001, "sourceentity": "pm_purapplybill", "sourcebillid": 300, "sourceentryid": 3001},
                  {"entity": "pm_purapplybill", "billid": 300, "entryid": 3001, "sourceentity": "conm_purcontract", "sourcebillid": 200}],
                "ap_finapbill": [
                  {"id": 1, "billno": "HASCON", "detailentry": [{"corebilltype": "pm_purorderbill", "corebillid": 100, "corebillentryid": 1001, "e_conbillid": 200}]},
                  {"id": 2, "billno": "EXPENSE", "detailentry": [{"corebilltype": "pm_purorderbill", "corebillid": 100, "corebillentryid": 1001, "e_expensebillids_tag": "9"}]},
                  {"id": 3, "billno": "NOCON", "detailentry": [{"corebilltype": "pm_purorderbill", "corebillid": 100, "corebillentryid": 1001}]}],
                """;
        data("{" + links + "\"arap_execcontrol\": [{\"number\": \"SZJK-PRE-0081\", \"enable\": true}]}");
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id", null);
        // Called directly on the loaded array, the validator throws KDBizException naming NOCON
        // instead of collecting messages.
        KDBizException ex = assertThrows(KDBizException.class, () -> new FinApConBillValidator().validate(bills));
        assertEquals("单据编号“NOCON”：上游存在采购合同时，当前单据须记录“合同ID”信息，请前往“开发服务云>单据转换开发>转换规则>字段映射”检查明细行“合同ID”字段映射的配置。",
                ex.getMessage());
        // With SZJK-PRE-0081 disabled the same bills pass; the call returning without an exception
        // is the check.
        data("{" + links + "\"arap_execcontrol\": [{\"number\": \"SZJK-PRE-0081\", \"enable\": false}]}");
        new FinApConBillValidator().validate(BusinessDataServiceHelper.load("ap_finapbill", "id", null));
    }

    @Test
    void splitDimensionOfStoredBillMayNotChange() {
        // Only the scheme with isar false applies here, with split dimensions asstact and
        // e_material. The remark dimension belongs to the isar true scheme.
        data("""
                {"arap_plansplitscheme": [{"isar": false, "enable": true, "dimentry": [{"field": "asstact"}, {"field": "e_material"}]},
                                          {"isar": true, "enable": true, "dimentry": [{"field": "remark"}]}],
                 "ap_finapbill": [{"id": 1, "billno": "HEAD", "asstact": 1, "remark": "", "detailentry": [{"id": 11, "e_material": 1}]},
                                  {"id": 2, "billno": "ROW", "asstact": 1, "remark": "", "detailentry": [{"id": 21, "e_material": 1}]}]}
                """);
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id", null);
        bills[0].set("asstact", 2L);
        bills[1].set("remark", "changed");
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        added.set("billno", "NEW");
        added.set("id", 3L);
        added.set("asstact", 5L);
        // ROW's changed remark is not reported. The new bill NEW has no stored version and is not
        // compared.
        OperationResult result = OperationEngine.execute("ap_finapbill", "save", new DynamicObject[] {bills[0], bills[1], added},
                OperateOption.create(), List.of(), List.of(new FinApPlanDimModifyValidator()));
        assertEquals(List.of("HEAD: 修改的asstact字段属于付款计划拆分方案的拆分维度，不允许修改。"), messages(result));
        // Row-level dimensions are compared too, so changing e_material on ROW's stored detail row
        // is refused.
        bills[1].getDynamicObjectCollection("detailentry").get(0).set("e_material", 2L);
        assertEquals(List.of("ROW: 修改的e_material字段属于付款计划拆分方案的拆分维度，不允许修改。"), messages(
                OperationEngine.execute("ap_finapbill", "save", new DynamicObject[] {bills[1]}, OperateOption.create(), List.of(),
                        List.of(new FinApPlanDimModifyValidator()))));
    }

    @Test
    void estimatesFromReceiptsKeepSourceDateAndPricesWhenControlItemsAreOn() {
        // The two enabled control entries add checks to ap_busbill submit, and the disabled entry
        // is not run.
        data("""
                {"arap_execcontrol": [
                  {"enable": true, "entity": "ap_busbill", "operation": "submit", "validator": "kd.fi.ap.ApBusBillScmValidator"},
                  {"enable": true, "entity": "ap_busbill", "operation": "submit", "validator": "kd.fi.ap.validator.ApBusBillScmExecCtrlValidator"},
                  {"enable": false, "entity": "ap_busbill", "operation": "submit", "validator": "kd.fi.ap.validator.NoSuchValidator"}],
                 "arap_stdconfig": [{"key": "isct", "value": "true"}, {"key": "isgrouptenant", "value": "false"}],
                 "im_ospurinbill": [{"id": 500, "bookdate": "2026-01-10", "billentry": [{"id": 5001, "price": 10.00, "priceandtax": 11.30}]}],
                 "ap_busbill": [
                  {"id": 1, "billno": "TAX", "sourcebilltype": "im_ospurinbill", "sourcebillid": 500, "bookdate": "2026-01-10",
                   "isincludetax": true, "entry": [{"e_srcentryid": 5001, "e_unitprice": 1.00, "e_taxunitprice": 11.3}, {"e_srcentryid": 5001}]},
                  {"id": 2, "billno": "DATE", "sourcebilltype": "im_ospurinbill", "sourcebillid": 500, "bookdate": "2026-01-09",
                   "entry": [{"e_srcentryid": 5001, "e_unitprice": 10.0}]},
                  {"id": 3, "billno": "NOLINK", "sourcebilltype": "im_ospurinbill", "sourcebillid": 500, "entry": [{"e_unitprice": 1.00}]},
                  {"id": 4, "billno": "GONE", "sourcebilltype": "im_purinbill", "sourcebillid": 600, "bookdate": "2026-01-10",
                   "entry": [{"e_srcentryid": 6001, "e_unitprice": 10.0}]}]}
                """);
        // TAX includes tax, so its first row is compared on the tax-inclusive price 11.3 against
        // 11.30 and passes, while its second row has no prices. DATE's book date differs from its
        // source's, though its price of 10.0 matches. NOLINK is not reported, and GONE fails both
        // checks.
        OperationResult result = run("ap_busbill", "submit", null, List.of(new ArapBaseOp() { }));
        // GONE's source type has no bills at all: it is refused, not the whole validation
        assertEquals(List.of("DATE: 来源于采购入库/委外采购入库的暂估应付记账日期与上游单据不一致，不允许提交。",
                "GONE: 来源于采购入库/委外采购入库的暂估应付记账日期与上游单据不一致，不允许提交。",
                "TAX: 单据编号TAX第2行：单价/含税单价必须与上游入库单一致，请检查。",
                "GONE: 单据编号GONE第1行：单价/含税单价必须与上游入库单一致，请检查。"), messages(result));
    }

    @Test
    void noVoucherForReceiptEstimatesWhenOrgBooksEstimatesInInventory() {
        // Both estimates come from the same receipt; org 100 books estimates in mode A and org 200
        // in mode B.
        String bills = """
                "ap_busbill": [{"id": 1, "billno": "A", "org": 100, "sourcebilltype": "im_purinbill", "sourcebillid": 5, "entry": [{"e_srcentryid": 51}]},
                               {"id": 2, "billno": "B", "org": 200, "sourcebilltype": "im_purinbill", "sourcebillid": 5, "entry": [{"e_srcentryid": 51}]}],
                """;
        data("{" + bills + """
                "bd_scmbizfin_param": [{"araplinkage": true, "entry": [{"org": 100, "estimatebookmode": "A"}, {"org": 200, "estimatebookmode": "B"}]}]}
                """);
        // With araplinkage on, only A, whose org uses mode A, may not generate a voucher.
        assertEquals(List.of("A: 暂估记账模式选择存货时，来源于采购入库单/委外采购入库单的暂估应付单不允许生成凭证。"),
                messages(validate("ap_busbill", "generatevoucher", new ApBusBillGenerateVoucherValidator())));
        // Without araplinkage nothing is refused, even for org 100 in mode A.
        data("{" + bills + """
                "bd_scmbizfin_param": [{"entry": [{"org": 100, "estimatebookmode": "A"}]}]}
                """);
        assertEquals(List.of(), messages(validate("ap_busbill", "generatevoucher", new ApBusBillGenerateVoucherValidator())));
    }

    @Test
    void estimateAmountsMustMatchReceiptThroughControlItem() {
        // SAME matches receipt row 51 (base quantity 2, amount 10.00). ADJ is an adjustment bill
        // and is not reported, and DIFF's amount of 9.00 differs from the receipt's 10.00.
        String bills = """
                "im_ospurinbill": {"name": "委外入库单", "rows": [{"id": 5, "billentry": [{"id": 51, "linetype": 1, "baseqty": 2, "amount": 10.00}]}]},
                "ap_busbill": {"refs": {"entry.linetype": "bd_linetype"}, "rows": [
                  {"id": 1, "billno": "SAME", "billstatus": "A", "sourcebilltype": "im_ospurinbill", "entry": [{"e_srcbillid": 5, "e_srcentryid": 51, "linetype": 1, "e_baseunitqty": 2, "e_amount": 10}]},
                  {"id": 2, "billno": "ADJ", "isadjust": true, "sourcebilltype": "im_ospurinbill", "entry": [{"e_srcbillid": 5, "e_srcentryid": 51, "linetype": 1}]},
                  {"id": 3, "billno": "DIFF", "sourcebilltype": "im_ospurinbill", "entry": [{"e_srcbillid": 5, "e_srcentryid": 51, "linetype": 1, "e_baseunitqty": 2, "e_amount": 9.00}]}]},
                "bd_linetype": [{"id": 1}],
                """;
        data("{" + bills + "\"arap_execcontrol\": [{\"number\": \"C1\", \"enable\": true, \"service\": \"kd.fi.ap.validator.BusPurAmtCheckService\"}]}");
        OperationResult result = run("ap_busbill", "submit", null, List.of(new CheckPlugIn("ctrl:C1")));
        // The check runs through control item C1 and yields DIFF's message as the result's
        // message. SAME still has its seeded status A afterwards.
        assertEquals("单据编号“DIFF”第1行：基本数量、金额、税额、应付金额、计成本金额必须与上游的委外入库单一致，请检查。", result.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_busbill").getString("billstatus"));
        // With C1 disabled the same bills submit successfully.
        data("{" + bills + "\"arap_execcontrol\": [{\"number\": \"C1\", \"enable\": false, \"service\": \"kd.fi.ap.validator.BusPurAmtCheckService\"}]}");
        assertTrue(run("ap_busbill", "submit", null, List.of(new CheckPlugIn("ctrl:C1"))).isSuccess());
    }
}
