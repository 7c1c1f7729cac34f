/*
 * Cross-checks approved AR or AP bills in a period against their journal rows and reports every
 * mismatch as a JournalCheckResult. The constructor fixes the organisations, the period and the
 * two bill types to check. check then runs per bill type for missing, repeated, date or amount
 * mismatches, followed by a pass over the period's journals that finds those whose source bill
 * does not exist. Both the bill queries and the journal pass filter through periodFilter.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来流水检查：期间内已审核的单据须恰有一条流水（ap_journal / ar_journal），日期、金额一致；期间内的流水须有源单
 */
public class CheckJournalService {
    private final Long[] orgIds;
    private final Date periodStart;
    private final Date periodEnd;
    /**
     * Maps entity key to display name in insertion order, so financial bills are checked and
     * reported before estimated ones.
     */
    private final Map<String, String> billNames = new LinkedHashMap<>();

    public CheckJournalService(Long[] orgIds, Date periodStart, Date periodEnd, String appId) {
        this.orgIds = orgIds;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        // Any appId other than ar selects the AP bill types.
        if ("ar".equals(appId)) {
            billNames.put("ar_finarbill", ResManager.loadKDString("财务应收单", "CheckJournalService_0", "fi-arapcommon"));
            billNames.put("ar_busbill", ResManager.loadKDString("暂估应收单", "CheckJournalService_1", "fi-arapcommon"));
        } else {
            billNames.put("ap_finapbill", ResManager.loadKDString("财务应付单", "CheckJournalService_2", "fi-arapcommon"));
            billNames.put("ap_busbill", ResManager.loadKDString("暂估应付单", "CheckJournalService_3", "fi-arapcommon"));
        }
    }

    /** 每个问题一条，为空表示检查通过 */
    public List<JournalCheckResult> check(String appId) {
        // The journal entity name comes from check's own appId argument, e.g. ap gives ap_journal.
        String journalEntity = appId + "_journal";
        String journalFields = "id,sourcebilltype,sourcebillid,sourcebillno,bizdate,amount";
        List<JournalCheckResult> results = new ArrayList<>();
        for (Map.Entry<String, String> billType : billNames.entrySet()) {
            QFilter billFilter = periodFilter();
            billFilter.and("billstatus", "=", "C");
            Map<Long, DynamicObject> bills = new LinkedHashMap<>();
            // Keyed by bill id, keeping query order for the results.
            QueryServiceHelper.query(billType.getKey(), "id,billno,bizdate,pricetaxtotal", billFilter.toArray()).forEach(bill -> bills.put(bill.getLong("id"), bill));
            QFilter journalFilter = new QFilter("sourcebilltype", "=", billType.getKey());
            // Journals are fetched by source id in one query per bill type, without a period
            // condition, so a journal dated outside the period still counts for its bill.
            journalFilter.and("sourcebillid", "in", bills.keySet());
            Map<Long, List<DynamicObject>> journals = new HashMap<>();
            for (DynamicObject journal : QueryServiceHelper.query(journalEntity, journalFields, journalFilter.toArray())) {
                journals.computeIfAbsent(journal.getLong("sourcebillid"), k -> new ArrayList<>()).add(journal);
            }
            for (DynamicObject bill : bills.values()) {
                List<DynamicObject> billJournals = journals.getOrDefault(bill.getLong("id"), new ArrayList<>());
                if (billJournals.isEmpty()) {
                    results.add(new JournalCheckResult("NoJournal", billType.getValue(), bill.getString("billno"), bill.getLong("id"), null));
                } else if (billJournals.size() > 1) {
                    // Each duplicate journal yields its own result, so two journals for one bill
                    // give two entries.
                    billJournals.forEach(j -> results.add(new JournalCheckResult("RepetitiveJournals", billType.getValue(), bill.getString("billno"), bill.getLong("id"), j.getLong("id"))));
                } else {
                    DynamicObject journal = billJournals.get(0);
                    // Date and amount are checked independently, so one bill can yield both
                    // results.
                    if (!Objects.equals(bill.getDate("bizdate"), journal.getDate("bizdate"))) {
                        JournalCheckResult result = new JournalCheckResult("DateInconsistency", billType.getValue(), bill.getString("billno"), bill.getLong("id"), journal.getLong("id"));
                        result.setDates(bill.getDate("bizdate"), journal.getDate("bizdate"));
                        results.add(result);
                    }
                    // compareTo ignores scale, so 100.00 and 100 count as equal.
                    if (bill.getBigDecimal("pricetaxtotal").compareTo(journal.getBigDecimal("amount")) != 0) {
                        JournalCheckResult result = new JournalCheckResult("AmtInconsistency", billType.getValue(), bill.getString("billno"), bill.getLong("id"), journal.getLong("id"));
                        result.setAmts(bill.getBigDecimal("pricetaxtotal"), journal.getBigDecimal("amount"));
                        results.add(result);
                    }
                }
            }
        }
        // 期间内的流水须有源单
        for (DynamicObject journal : QueryServiceHelper.query(journalEntity, journalFields, periodFilter().toArray())) {
            String billEntity = journal.getString("sourcebilltype");
            // One existence query per journal, with the journal's source type used as the entity
            // searched.
            if (!QueryServiceHelper.exists(billEntity, new QFilter("id", "=", journal.getLong("sourcebillid")).toArray())) {
                // Source types not among the checked bill types are shown by their entity key.
                results.add(new JournalCheckResult("NoSourceBill", billNames.getOrDefault(billEntity, billEntity), journal.getString("sourcebillno"),
                        journal.getLong("sourcebillid"), journal.getLong("id")));
            }
        }
        return results;
    }

    private QFilter periodFilter() {
        // A new filter is built on each call because and() changes the filter it is called on, and
        // the two callers add different conditions. Both period bounds are inclusive.
        QFilter filter = new QFilter("org", "in", Arrays.asList(orgIds));
        filter.and("bizdate", ">=", periodStart);
        filter.and("bizdate", "<=", periodEnd);
        return filter;
    }
}
