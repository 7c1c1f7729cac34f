/*
 * Reverses period close for payables, moving each organisation back to a chosen earlier period.
 * Each entity goes through three checks: a control date from a remote service, the allowed period
 * range, and whether exchange adjustments can be cancelled. When all checks pass, the org's init
 * record is moved to the target period, close records and balances after the reversal point are
 * deleted, and a reverse-close record is queued. Entities that fail get a fatal error. After the
 * loop, the inits and records are saved, exchange adjustments are cancelled period by period back
 * to the target, and only the passing entities are handed on.
 */
package kd.fi.ap.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.indicatorcalc.ReverseCloseRecordGenerateHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(AntiClosePeriodOp.class);
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        List<DynamicObject> inits = new ArrayList<>();

        AdjExchService adjExchService = new AdjExchService("ap");

        Map<Long, DynamicObject> orgAndCurPeriod = new HashMap<>(args.getDataEntities().length);

        // Gathers every org id so that the control dates come from a single remote call.
        List<Long> orgIds = Arrays.stream(args.getDataEntities()).map(dataEntity -> dataEntity.getLong("org.id")).collect(Collectors.toList());

        // The remote result is expected to hold, under "data", a map from org id to a control date
        // string.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imsc", "dmw", "EASMigrateService", "GetControlDateByOrg", new Object[]{"ap", orgIds});

        logger.info("AntiClosePeriodOp.result:" + result);
        Map<Long, String> orgIdAndControlDateMap = (Map<Long, String>) result.get("data");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        logger.info("AntiClosePeriodOp.orgIdAndControlDateMap:" + orgIdAndControlDateMap);

        List<DynamicObject> records = new ArrayList<>(args.getDataEntities().length);
        for (DynamicObject param : args.getDataEntities()) {
            long orgPk = param.getDynamicObject("org").getLong("id");
            Long periodPk = param.getLong("curperiod");
            // On the entity, "curperiod" is the target period selected for reversal, not the org's
            // current period.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");

            Date beginDate = period.getDate("begindate");

            InitHelper helper = new InitHelper(orgPk, "ap_init");
            DynamicObject init = BusinessDataServiceHelper.loadSingle(helper.getInitId(), "ap_init");
            orgAndCurPeriod.put(orgPk, init.getDynamicObject("curperiod"));


            StringBuilder error = new StringBuilder();
            // Because & binds tighter than &&, this is controlDateCheck && (antiCheck &
            // adjExchCheck). A control date failure skips both other checks; otherwise both always
            // run, so their messages collect in one error.
            if (controlDateCheck(beginDate, orgPk, orgIdAndControlDateMap, simpleDateFormat, error) &&
                    antiCheck(init, period.getInt("number"), error) &
                            adjExchCheck(adjExchService, init, period, error)) {

                init.set("curperiod", period);
                inits.add(init);

                // 删除反结账日期之后的结账记录
                Date closeDate = DateUtils.getNextDay(beginDate, -1);
                CloseRecordService closeRecordService = new CloseRecordService("ap");
                closeRecordService.deleteCloseRecordByAntiClose(orgPk,closeDate);
                BalanceService balanceService = new BalanceService("ap");
                balanceService.deleteBalanceByClose(orgPk,closeDate);

                // Reverse-close records are only collected here; they are saved together with the
                // inits after the loop.
                records.add(ReverseCloseRecordGenerateHelper.genRecord(orgPk,periodPk, "ap"));
            } else {
                // The error is keyed by the init's primary key. The whole operation is marked
                // unsuccessful, but the loop still processes the remaining entities.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(init.getPkValue());
                errorInfo.setMessage(error.toString());
                errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                this.operationResult.addErrorInfo(errorInfo);
                this.operationResult.setSuccess(false);
            }
        }
        // Nothing is saved or cancelled when every entity failed.
        if (!inits.isEmpty()) {
            SaveServiceHelper.save(inits.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            for (DynamicObject init : inits) {
                DynamicObject org = init.getDynamicObject("org");
                DynamicObject period = init.getDynamicObject("curperiod");
                // 取反结账之前的期间
                DynamicObject deletePeriod = orgAndCurPeriod.get(org.getPkValue());

                int targetPeriodNumber = period.getInt("number");
                int deletePeriodNumber = deletePeriod.getInt("number");
                // 从反结账前的期间逐期向前取消调汇
                while (deletePeriodNumber > targetPeriodNumber) {
                    adjExchService.cancelAdj(org, deletePeriod, Boolean.FALSE);
                    // 取前一期
                    deletePeriod = PeriodHelper.getPrevPeriod(deletePeriod.getLong("id"));
                    if (EmptyUtils.isNotEmpty(deletePeriod)) {
                        deletePeriodNumber = deletePeriod.getInt("number");
                    } else {
                        break;
                    }
                }
            }

        }
        // Only entities that passed every check go on to later stages of the operation.
        args.setDataEntities(inits.toArray(new DynamicObject[0]));
    }

    /**
     * 反结账期间的开始日期须晚于EAS控制日期
     */
    private boolean controlDateCheck(Date beginDate, long orgPk, Map<Long, String> orgIdAndControlDateMap, SimpleDateFormat simpleDateFormat, StringBuilder error) {
        // An org with no entry or an empty string skips this check.
        String controlDateString = orgIdAndControlDateMap.get(orgPk);
        if (controlDateString != null && !"".equals(controlDateString)) {
            Date controlDate = null;
            try {
                // A midnight time is appended so the date-only string fits the full pattern. An
                // unparsable value aborts the whole operation instead of failing one entity.
                controlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(controlDateString + " 00:00:00");
            } catch (ParseException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
            // A target period that begins on the control date also fails, because the begin date
            // must be strictly later.
            if (beginDate.compareTo(controlDate) <= 0) {
                error.append("prohibit close period from eas date control");
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The three checks are independent, so one call can append several messages. With start period
     * 1 and current period 5, only targets 1 to 4 pass.
     */
    private boolean antiCheck(DynamicObject init, int selectNumber, StringBuilder error) {
        boolean antiClose = true;
        long curnumber = init.getDynamicObject("curperiod").getLong("number");
        long startnumber = init.getDynamicObject("startperiod").getLong("number");
        String orgName = init.getDynamicObject("org").getLocaleString("name").getLocaleValue();
        if (selectNumber > curnumber) {
            String periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("curperiod").getPkValue(), "bd_period").getLocaleString("name").getLocaleValue();
            error.append(String.format(ResManager.loadKDString("“%1$s”当前期间为“%2$s”反结账失败。\n", "AntiClosePeriodOp_0", "fi-ap-opplugin"), orgName, periodName));
            antiClose = false;
        }
        if (selectNumber < startnumber) {
            String periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("startperiod").getPkValue(), "bd_period").getLocaleString("name").getLocaleValue();
            error.append(String.format(ResManager.loadKDString("“%1$s”启用期间为“%2$s”反结账失败。\n", "AntiClosePeriodOp_1", "fi-ap-opplugin"), orgName, periodName));
            antiClose = false;
        }
        if (selectNumber == curnumber) {
            error.append(orgName);
            error.append(ResManager.loadKDString("反结账期间为当前期间，无需反结账。\n", "AntiClosePeriodOp_3", "fi-ap-opplugin"));
            antiClose = false;
        }
        return antiClose;
    }

    /**
     * 遍历自当前期间到目标期间，校验各期间能否取消调汇
     */
    private boolean adjExchCheck(AdjExchService adjExchService, DynamicObject init, DynamicObject targetPeriod, StringBuilder error) {
        DynamicObject org = init.getDynamicObject("org");
        DynamicObject period = init.getDynamicObject("curperiod");
        int targetPeriodNumber = 0;
        int currentPeriodNumber = 0;
        boolean passCheck = true;
        List<String> errorMessages = new ArrayList<>(8);
        // An init with no current period fails outright, and no adjustment checks are made.
        if (!EmptyUtils.isEmpty(period)) {
            targetPeriodNumber = targetPeriod.getInt("number");
            currentPeriodNumber = period.getInt("number");
            // Validates the same periods the cancel loop will later cancel: from the current
            // period down to the target, with the target itself excluded.
            while (currentPeriodNumber > targetPeriodNumber) {
                // The list is reused, so it is cleared to keep earlier periods' messages out of
                // this period's error.
                errorMessages.clear();
                errorMessages.addAll(adjExchService.cancelAdjValidate(org, period));
                if (EmptyUtils.isNotEmpty(errorMessages)) {
                    passCheck = false;
                    // 组织：111，期间：222。
                    error.append(
                            String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。",
                            "AntiClosePeriodOp_5", "fi-ap-opplugin"),
                            org.getString("name"), period.getString("name")));

                    for (String errorMessage : errorMessages) {
                        error.append(errorMessage);
                    }

                    // Each failing period's messages end with a newline, so every period appears
                    // on its own line.
                    error.append('\n');
                }
                // 取前一期
                period = PeriodHelper.getPrevPeriod(period.getLong("id"));
                if (EmptyUtils.isNotEmpty(period)) {
                    currentPeriodNumber = period.getInt("number");
                } else {
                    break;
                }
            }
        } else {
            passCheck = Boolean.FALSE;
            error.append(ResManager.loadKDString("组织“%s”获取当前期间失败。", "AntiClosePeriodOp_6", "fi-ap-opplugin", org.getString("name")));
        }
        return passCheck;
    }
}
