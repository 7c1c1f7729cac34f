/*
 * Runs as an accounts payable period-close check. It asks CheckJournalService to check journals
 * for one organization between the period's start and end dates, then turns the returned problem
 * list into a pass or fail CheckResult. Any returned entry means failure. Each entry is counted by
 * error type and described in a detail string. Its journal or bill ID is collected so the result
 * can open the "ap_journal" view filtered to the affected rows. The summary and the details become
 * the result's two messages, and the filter is serialized into its online query parameters.
 */
package kd.fi.ap.opplugin.checkitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;

/**
 * Implements IClosePeriodCheckPlugin, so execute receives the closing context and its returned
 * CheckResult decides whether this check item passes.
 */
public class ApJournalGenCheckPlugin implements IClosePeriodCheckPlugin {
    
    private static Log logger = LogFactory.getLog(ApJournalGenCheckPlugin.class);
    
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        
        logger.info("应付自定义结账检查项：应付流水生成检查开始");
        
        // 1. 调用 CheckJournalService 执行检查
        Long orgId = checkContext.getOrgId();
        Date periodStartDate = checkContext.getPeriodStartDate();
        Date periodEndDate = checkContext.getPeriodEndDate();
        
        // The single organization is wrapped in a one-element array, and "ap" is passed both here
        // and to check.
        CheckJournalService checkService = 
            new CheckJournalService(
                new Long[] { orgId }, 
                periodStartDate, 
                periodEndDate,
                "ap"
            );
        // Each returned entry describes one problem, so an empty list is the only passing case.
        List<JournalCheckResult> checkResults = checkService.check("ap");
        
        CheckResult checkResult = new CheckResult();
        
        // 2. 如果没有检查结果，返回成功
        if (checkResults.isEmpty()) {
            checkResult.setIsSuccess(true);
            logger.info("应付自定义结账检查项：应付流水生成检查通过");
            return checkResult;
        }
        
        // 3. 如果有检查结果，说明流水存在问题，检查失败
        checkResult.setIsSuccess(false);
        // The view opened here is the one the online query parameters set at the end are applied
        // to.
        checkResult.setOnlineViewId("ap_journal");

        List<String> messages = new ArrayList<>();
        
        // 统计各类错误数量
        int noJournalCount = 0;
        int repetitiveCount = 0;
        int noSourceBillCount = 0;
        int dateInconsistencyCount = 0;
        int amtInconsistencyCount = 0;
        StringBuilder detailBuilder = new StringBuilder();
        // Missing-journal entries have no journal to point at, so their bill IDs are kept
        // separately in noJournalBillIds. Every other type contributes its journal ID here.
        List<Long> errorJournalIds = new ArrayList<>();  // 收集所有错误流水 ID（重复、无源单、日期不一致、金额不一致）
        List<Long> noJournalBillIds = new ArrayList<>();  // 收集所有流水缺失的单据 ID（用于按源单联查流水）
        
        // An error type outside these five branches is neither counted, described nor collected,
        // yet it still makes the check fail because the list was non-empty.
        for (JournalCheckResult result : checkResults) {
            String errorType = result.getErrorType();
            if ("NoJournal".equals(errorType)) {
                noJournalCount++;
                noJournalBillIds.add(result.getBillId());
                detailBuilder.append(ResManager.loadKDString("流水缺失: ", "ApJournalGenCheckPlugin_0", "fi-ap-opplugin", new Object[0]))
                    .append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("RepetitiveJournals".equals(errorType)) {
                repetitiveCount++;
                errorJournalIds.add(result.getJournalId());
                detailBuilder.append(ResManager.loadKDString("流水重复: ", "ApJournalGenCheckPlugin_1", "fi-ap-opplugin", new Object[0]))
                    .append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("NoSourceBill".equals(errorType)) {
                noSourceBillCount++;
                errorJournalIds.add(result.getJournalId());
                detailBuilder.append(ResManager.loadKDString("流水无源单: ", "ApJournalGenCheckPlugin_2", "fi-ap-opplugin", new Object[0]))
                    .append(result.getBillType()).append("(").append(result.getBillNo()).append("); ");
            } else if ("DateInconsistency".equals(errorType)) {
                dateInconsistencyCount++;
                errorJournalIds.add(result.getJournalId());
                // Date and amount entries also append both compared values through their default
                // string forms, so the user sees the mismatch directly.
                detailBuilder.append(ResManager.loadKDString("日期不一致: ", "ApJournalGenCheckPlugin_3", "fi-ap-opplugin", new Object[0]))
                    .append(result.getBillType()).append("(").append(result.getBillNo()).append(") ")
                    .append(ResManager.loadKDString("单据日期", "ApJournalGenCheckPlugin_4", "fi-ap-opplugin", new Object[0])).append(result.getBillDate()).append(" ")
                    .append(ResManager.loadKDString("流水日期", "ApJournalGenCheckPlugin_5", "fi-ap-opplugin", new Object[0])).append(result.getJournalBizDate()).append("; ");
            } else if ("AmtInconsistency".equals(errorType)) {
                amtInconsistencyCount++;
                errorJournalIds.add(result.getJournalId());
                detailBuilder.append(ResManager.loadKDString("金额不一致: ", "ApJournalGenCheckPlugin_6", "fi-ap-opplugin", new Object[0]))
                    .append(result.getBillType()).append("(").append(result.getBillNo()).append(") ")
                    .append(ResManager.loadKDString("单据金额", "ApJournalGenCheckPlugin_7", "fi-ap-opplugin", new Object[0])).append(result.getBillAmt()).append(" ")
                    .append(ResManager.loadKDString("流水金额", "ApJournalGenCheckPlugin_8", "fi-ap-opplugin", new Object[0])).append(result.getJournalAmt()).append("; ");
            }
        }
        
        StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append(ResManager.loadKDString("[AP008] 应付流水生成检查未通过: ", "ApJournalGenCheckPlugin_9", "fi-ap-opplugin", new Object[0]));
        if (noJournalCount > 0) {
            summaryBuilder.append(noJournalCount).append(ResManager.loadKDString("条流水缺失, ", "ApJournalGenCheckPlugin_10", "fi-ap-opplugin", new Object[0]));
        }
        if (repetitiveCount > 0) {
            summaryBuilder.append(repetitiveCount).append(ResManager.loadKDString("条流水重复, ", "ApJournalGenCheckPlugin_11", "fi-ap-opplugin", new Object[0]));
        }
        if (noSourceBillCount > 0) {
            summaryBuilder.append(noSourceBillCount).append(ResManager.loadKDString("条流水无源单, ", "ApJournalGenCheckPlugin_12", "fi-ap-opplugin", new Object[0]));
        }
        if (dateInconsistencyCount > 0) {
            summaryBuilder.append(dateInconsistencyCount).append(ResManager.loadKDString("条日期不一致, ", "ApJournalGenCheckPlugin_13", "fi-ap-opplugin", new Object[0]));
        }
        // Every count segment ends with ", ", and the next step drops the last two characters to
        // remove the trailing separator. For example, 2 missing and 1 duplicate gives the header
        // followed by "2条流水缺失, 1条流水重复".
        if (amtInconsistencyCount > 0) {
            summaryBuilder.append(amtInconsistencyCount).append(ResManager.loadKDString("条金额不一致, ", "ApJournalGenCheckPlugin_14", "fi-ap-opplugin", new Object[0]));
        }
        // 移除最后一个逗号空格
        String summary = summaryBuilder.substring(0, summaryBuilder.length() - 2);
        
        // The summary always comes first and the detail string second; the detail string keeps its
        // trailing "; ".
        messages.add(summary);
        messages.add(detailBuilder.toString());
        checkResult.setMessages(messages);
        
        // 设置联查参数：合并所有错误流水 ID 和流水缺失的单据 ID
        QFilter onlineFilter = null;
        if (!errorJournalIds.isEmpty()) {
            // Journals with duplicate, source, date or amount problems are matched directly by
            // their own id.
            onlineFilter = new QFilter("id", "in", errorJournalIds);
        }
        if (!noJournalBillIds.isEmpty()) {
            // Bills without journals are matched through the journal's sourcebillid field, so the
            // view shows whatever journals reference those bills.
            QFilter billFilter = new QFilter("sourcebillid", "in", noJournalBillIds);
            if (onlineFilter == null) {
                onlineFilter = billFilter;
            } else {
                // The two filters are joined with OR, so a row matching either ID list appears in
                // the view.
                onlineFilter = QFilter.or(onlineFilter, billFilter);
            }
        }
        // Query parameters are set only when at least one ID was collected. If every entry had an
        // unrecognized type, the result fails with no linked filter.
        if (onlineFilter != null) {
            checkResult.setOnlineQueryParams(onlineFilter.toSerializedString());
        }
        
        // Only the summary is logged, not the per-bill detail string.
        logger.info("应付自定义结账检查项：应付流水生成检查失败 - {}", summary);
        
        return checkResult;
    }
}
