/*
 * Tests the AP008 period-close check ApJournalGenCheckPlugin, which compares an org's bills inside
 * the period with their ap_journal rows. Each test stores bills and journals, calls execute
 * through check(org) for May 2025, and asserts two things: the summary and detail messages, and
 * the online view and query that point the user at the offending rows. An org with no problems
 * yields success and no messages.
 */
package kd.fi.ap.opplugin.checkitem;

import static kd.fi.ap.OperationTestSupport.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.stub.DataStore;

class ApJournalGenCheckPluginTest {
    /** The period-close framework's part: one org, the period's begin and end dates. */
    private static CheckResult check(long orgId) throws Throwable {
        // The period runs from 2025-05-01 to 2025-05-31, and the org id is the only other input.
        return new ApJournalGenCheckPlugin().execute(new CheckContext(orgId, DataStore.parseDate("2025-05-01"), DataStore.parseDate("2025-05-31")));
    }

    @Test
    void passesWhenEachBillHasOneAgreeingJournalElseReportsEachProblem() throws Throwable {
        // Org 100 passes even though DRAFT (status A) and APRIL (dated before the period) have no
        // journals. Org 200 carries one of each problem. OFF's journal differs in both date and
        // amount, TWICE has two journals, and journal 6 points at a bill id 99 that is not stored.
        data("""
                {"ap_finapbill": [
                  {"id": 11, "billno": "OK", "org": 100, "bizdate": "2025-05-10", "billstatus": "C", "pricetaxtotal": 100.00},
                  {"id": 12, "billno": "DRAFT", "org": 100, "bizdate": "2025-05-10", "billstatus": "A", "pricetaxtotal": 1.00},
                  {"id": 13, "billno": "APRIL", "org": 100, "bizdate": "2025-04-30", "billstatus": "C", "pricetaxtotal": 1.00},
                  {"id": 21, "billno": "OFF", "org": 200, "bizdate": "2025-05-10", "billstatus": "C", "pricetaxtotal": 100.00},
                  {"id": 22, "billno": "TWICE", "org": 200, "bizdate": "2025-05-11", "billstatus": "C", "pricetaxtotal": 200.00}],
                 "ap_journal": [
                  {"id": 1, "org": 100, "sourcebilltype": "ap_finapbill", "sourcebillid": 11, "bizdate": "2025-05-10", "amount": 100.00},
                  {"id": 3, "org": 200, "sourcebilltype": "ap_finapbill", "sourcebillid": 21, "bizdate": "2025-05-09", "amount": 90.00},
                  {"id": 4, "org": 200, "sourcebilltype": "ap_finapbill", "sourcebillid": 22, "bizdate": "2025-05-11", "amount": 200.00},
                  {"id": 5, "org": 200, "sourcebilltype": "ap_finapbill", "sourcebillid": 22, "bizdate": "2025-05-11", "amount": 200.00},
                  {"id": 6, "org": 200, "sourcebilltype": "ap_finapbill", "sourcebillid": 99, "sourcebillno": "GONE", "bizdate": "2025-05-15", "amount": 10.00}]}
                """);
        CheckResult ok = check(100);
        assertTrue(ok.isSuccess());
        assertEquals(List.of(), ok.getMessages());

        CheckResult failed = check(200);
        // The summary counts 2 duplicates because both journals of TWICE count. Details are joined
        // into one string, each ending in "; ". Dates print through the Date objects' string form,
        // so the expectation builds them with the same parseDate.
        assertEquals(List.of("[AP008] 应付流水生成检查未通过: 2条流水重复, 1条流水无源单, 1条日期不一致, 1条金额不一致",
                "日期不一致: 财务应付单(OFF) 单据日期" + DataStore.parseDate("2025-05-10") + " 流水日期" + DataStore.parseDate("2025-05-09") + "; "
                        + "金额不一致: 财务应付单(OFF) 单据金额100.00 流水金额90.00; 流水重复: 财务应付单(TWICE); 流水重复: 财务应付单(TWICE); "
                        + "流水无源单: 财务应付单(GONE); "), failed.getMessages());
        assertEquals("ap_journal", failed.getOnlineViewId());
        // Journal ids are listed once per problem, so journal 3 appears twice, once for the date
        // and once for the amount.
        assertEquals("(id in [3, 3, 4, 5, 6])", failed.getOnlineQueryParams());
    }

    @Test
    void journalsAreFoundThroughTheirBillAndMissingOnesLinkByIt() throws Throwable {
        // The journal is dated 2025-06-01, outside the period, yet it is still checked, because
        // the bill it belongs to is dated 2025-05-31.
        data("""
                {"ap_busbill": [{"id": 31, "billno": "EST", "org": 100, "bizdate": "2025-05-31", "billstatus": "C"}],
                 "ap_journal": [{"id": 1, "org": 100, "sourcebilltype": "ap_busbill", "sourcebillid": 31, "bizdate": "2025-06-01"}]}
                """);
        CheckResult result = check(100);
        assertEquals(List.of("[AP008] 应付流水生成检查未通过: 1条日期不一致",
                "日期不一致: 暂估应付单(EST) 单据日期" + DataStore.parseDate("2025-05-31") + " 流水日期" + DataStore.parseDate("2025-06-01") + "; "),
                result.getMessages());
        // Replaces the store with the bill alone. With no journal, the bill is reported missing,
        // and the query links by sourcebillid 31 because there is no journal id.
        data("""
                {"ap_busbill": [{"id": 31, "billno": "EST", "org": 100, "bizdate": "2025-05-31", "billstatus": "C"}]}
                """);
        result = check(100);
        assertEquals(List.of("[AP008] 应付流水生成检查未通过: 1条流水缺失", "流水缺失: 暂估应付单(EST); "), result.getMessages());
        assertEquals("(sourcebillid in [31])", result.getOnlineQueryParams());
    }
}
