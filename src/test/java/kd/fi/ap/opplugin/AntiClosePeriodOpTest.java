/*
 * Tests AntiClosePeriodOp, which moves an organization's current payables period back to an
 * earlier one. Every test shares BASE, which holds three organizations, five monthly periods and
 * three adjustment bills, and adds its own ap_anticlose rows and related tables. It then runs the
 * anticlose operation over all those rows and checks both the messages for refused organizations
 * and which records were changed or deleted.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class AntiClosePeriodOpTest {
    /**
     * Left without braces and ending in a comma, so each test wraps it in "{" and "}" and appends
     * its own tables. In ap_init, orgs 100 and 300 are at current period 5 (2025-05), and org 200
     * starts at period 2 and is at period 3.
     */
    private static final String BASE = """
            "bos_org": [{"id": 100, "name": "Org 1"}, {"id": 200, "name": "Org 2"}, {"id": 300, "name": "Org 3"}],
            "bd_period": [
              {"id": 1, "number": "202501", "name": "2025-01", "begindate": "2025-01-01"},
              {"id": 2, "number": "202502", "name": "2025-02", "begindate": "2025-02-01"},
              {"id": 3, "number": "202503", "name": "2025-03", "begindate": "2025-03-01"},
              {"id": 4, "number": "202504", "name": "2025-04", "begindate": "2025-04-01"},
              {"id": 5, "number": "202505", "name": "2025-05", "begindate": "2025-05-01"}],
            "ap_init": {"refs": {"org": "bos_org", "startperiod": "bd_period", "curperiod": "bd_period"}, "rows": [
              {"id": 1, "org": 100, "startperiod": 1, "curperiod": 5},
              {"id": 2, "org": 200, "startperiod": 2, "curperiod": 3},
              {"id": 3, "org": 300, "startperiod": 1, "curperiod": 5}]},
            "ap_adjexch": [
              {"id": 1, "billno": "ADJ-4", "org": 100, "period": 4},
              {"id": 2, "billno": "ADJ-2", "org": 100, "period": 2},
              {"id": 3, "billno": "ADJ-V", "org": 300, "period": 4, "isvoucher": true}],
            """;

    @Test
    void reversesOneOrgAndRefusesCurrentPeriodAndControlDate() {
        data("{" + BASE + """
                "ap_anticlose": {"refs": {"org": "bos_org", "curperiod": "bd_period"}, "rows": [
                  {"id": 11, "org": 100, "curperiod": 3}, {"id": 12, "org": 200, "curperiod": 3}, {"id": 13, "org": 300, "curperiod": 4}]},
                "dmw_controldate": [{"app": "ap", "org": 300, "controldate": "2025-04-01"}, {"app": "ap", "org": 100, "controldate": "2025-02-28"}],
                "ap_closerecord": [{"id": 1, "org": 100, "closedate": "2025-02-28"}, {"id": 2, "org": 100, "closedate": "2025-03-31"},
                  {"id": 3, "org": 300, "closedate": "2025-04-30"}],
                "ap_balance": [{"id": 1, "org": 100, "closedate": "2025-02-28"}, {"id": 2, "org": 100, "closedate": "2025-04-30"}]}
                """);
        List<String> messages = messages(run("ap_anticlose", "anticlose", null, List.of(new AntiClosePeriodOp())));
        // Org 200 asks for period 3, which is already its current period. Org 300 asks for period
        // 4 and has a control date of 2025-04-01, and it is refused with the English message. Only
        // org 100 goes back, from period 5 to period 3, even though it also has a control date,
        // 2025-02-28.
        assertEquals(List.of("2: Org 2反结账期间为当前期间，无需反结账。\n", "3: prohibit close period from eas date control"), messages);
        assertEquals(3L, BusinessDataServiceHelper.loadSingle(1L, "ap_init").getLong("curperiod"));
        // Org 300 keeps period 5 because it was refused.
        assertEquals(5L, BusinessDataServiceHelper.loadSingle(3L, "ap_init").getLong("curperiod"));
        // For org 100, the close record of 2025-03-31 and the balance of 2025-04-30 are deleted,
        // while those of 2025-02-28 remain; org 300's close record 3 is untouched.
        assertEquals(List.of(1L, 3L), ids("ap_closerecord"));
        assertEquals(List.of(1L), ids("ap_balance"));
        // ADJ-4, in period 4 of org 100, is deleted; ADJ-2 in period 2 and org 300's ADJ-V stay.
        assertEquals(List.of(2L, 3L), ids("ap_adjexch"));
        // The reverse-close record holds org 100, the target period 3 and app ap.
        DynamicObject record = QueryServiceHelper.queryOne("arap_reversecloserecord", "org,period,app", null);
        assertEquals("100 3 ap", record.getLong("org") + " " + record.getLong("period") + " " + record.getString("app"));
    }

    @Test
    void targetBeforeStartPeriodOrVoucheredAdjustmentRefuses() {
        data("{" + BASE + """
                "ap_anticlose": {"refs": {"org": "bos_org", "curperiod": "bd_period"}, "rows": [
                  {"id": 12, "org": 200, "curperiod": 1}, {"id": 13, "org": 300, "curperiod": 3}]}}
                """);
        // Org 200 asks for period 1, before its start period 2. Org 300 asks for period 3, but
        // ADJ-V in period 4 has isvoucher true, so both are refused.
        assertEquals(List.of("2: “Org 2”启用期间为“2025-02”反结账失败。\n",
                "3: 组织：Org 3，期间：2025-04。调汇记录ADJ-V已生成凭证，请先删除凭证。\n"),
                messages(run("ap_anticlose", "anticlose", null, List.of(new AntiClosePeriodOp()))));
        // With every requesting organization refused, no adjustment bill is deleted and org 300
        // keeps period 5.
        assertEquals(List.of(1L, 2L, 3L), ids("ap_adjexch"));
        assertEquals(5L, BusinessDataServiceHelper.loadSingle(3L, "ap_init").getLong("curperiod"));
    }

    private static List<Long> ids(String entity) {
        // Ids of all rows of the entity, in the order the query returns them, using an empty
        // filter array.
        return QueryServiceHelper.query(entity, "id", new QFilter[0]).stream().map(r -> r.getLong("id")).toList();
    }
}
