/*
 * Exercises the close-account validator against data seeded by data(). Each test loads orgs,
 * close-account rows and bills, then runs the "closeaccount" operation through validate with a
 * validator built by validator(). It compares the messages, which start with the close-account row
 * id. The first test also reloads the rows afterwards, to check that the blocking bills were
 * stored in each row's "entry".
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

class CloseAccountValidatorTest {
    /**
     * Ends in a comma so each test can put "{" before it and the remaining tables after it; the
     * org names appear in the expected messages.
     */
    private static final String ORGS = """
            "bos_org": [{"id": 100, "name": "Org 1"}, {"id": 200, "name": "Org 2"}, {"id": 300, "name": "Org 3"}],
            """;

    /**
     * Builds a fresh validator for each run, with the close date parsed by DataStore.parseDate, so
     * no close date carries over between tests.
     */
    private static CloseAccountValidator validator(String closeDate) {
        CloseAccountValidator validator = new CloseAccountValidator();
        validator.setCloseDate(DataStore.parseDate(closeDate));
        return validator;
    }

    @Test
    void blockingBillsAreWrittenToTheEntryAndRefuse() {
        // Org 100 does not block: OK is approved, a cash purchase and has nothing unsettled, and
        // LATER falls after the close date. Org 200 blocks on three bills: NEW, which is
        // unapproved and dated on the close date itself; CASH, an approved cash purchase still
        // unsettled; and the unapproved estimate EST. CREDIT is unsettled but is not a cash
        // purchase, so it does not block.
        data("{" + ORGS + """
                "ap_closeaccount": {"refs": {"org": "bos_org"}, "fields": ["entry.e_billno", "entry.e_reason"], "rows": [
                  {"id": 1, "org": 100, "isfinishinit": true, "currentdate": "2025-04-30"},
                  {"id": 2, "org": 200, "isfinishinit": true, "currentdate": "2025-04-30"}]},
                "ap_finapbill": [
                  {"id": 11, "billno": "OK", "org": 100, "bizdate": "2025-05-10", "billstatus": "C", "iscashpurchase": true},
                  {"id": 12, "billno": "LATER", "org": 100, "bizdate": "2025-06-01", "billstatus": "A"},
                  {"id": 21, "billno": "NEW", "org": 200, "bizdate": "2025-05-31", "billstatus": "A"},
                  {"id": 22, "billno": "CASH", "org": 200, "bizdate": "2025-05-10", "billstatus": "C", "iscashpurchase": true, "unsettleamount": 5.00},
                  {"id": 23, "billno": "CREDIT", "org": 200, "bizdate": "2025-05-10", "billstatus": "C", "unsettleamount": 5.00}],
                "ap_busbill": [{"id": 31, "billno": "EST", "org": 200, "bizdate": "2025-05-02", "billstatus": "B"}]}
                """);
        // Org 2's refusal comes first, then one line that lists each blocking bill, payables
        // before the estimate.
        assertEquals(List.of("2: 关账日期之前，组织“Org 2”存在未审批的单据或已审批但现购未结算的单据，无法关账。",
                "2: 财务应付单（NEW）未审批；财务应付单（CASH）已审批但现购未结算；暂估应付单（EST）未审批；"),
                messages(validate("ap_closeaccount", "closeaccount", validator("2025-05-31"))));
        List<String> rows = BusinessDataServiceHelper.loadSingle(2L, "ap_closeaccount").getDynamicObjectCollection("entry").stream()
                .map(r -> r.getString("e_billno") + " " + r.getString("e_reason")).toList();
        assertEquals(List.of("NEW 未审批", "CASH 已审批但现购未结算", "EST 未审批"), rows);
        // Row 1 belongs to org 100, whose bills do not block, so nothing is written to its entry.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(1L, "ap_closeaccount").getDynamicObjectCollection("entry").size());
    }

    @Test
    void unfinishedInitAndCloseDateBeforeCurrentDateRefuse() {
        // Row 1's current date equals the close date and passes, and row 2's is one day later. Row
        // 3 has no isfinishinit, which counts as unfinished initialisation.
        data("{" + ORGS + """
                "ap_closeaccount": {"refs": {"org": "bos_org"}, "rows": [
                  {"id": 1, "org": 100, "isfinishinit": true, "currentdate": "2025-05-31"},
                  {"id": 2, "org": 200, "isfinishinit": true, "currentdate": "2025-06-01"},
                  {"id": 3, "org": 300, "currentdate": "2025-04-30"}]}}
                """);
        assertEquals(List.of("2: 组织“Org 2”关账日期不可小于该组织当前日期。", "3: 组织“Org 3”未结束初始化，无法进行关账操作。"),
                messages(validate("ap_closeaccount", "closeaccount", validator("2025-05-31"))));
    }
}
