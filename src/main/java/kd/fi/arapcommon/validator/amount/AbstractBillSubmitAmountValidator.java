/*
 * Runs amount rules supplied by subclasses against each bill. There are per-row rules on entry
 * fields, rules comparing a header field with an entry's summed fields over all rows, and
 * header-only rules. Each rule gives a source key, target keys whose values are added together, a
 * strategy that decides pass or fail, and a message. isInDataBase is set from one query over all
 * bill ids before rules are built for each bill, so subclasses can build different rules for new
 * and stored bills.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提交金额校验：按子类给出的分录行规则、表头与分录合计规则、表头规则逐单校验
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /** 当前校验的单据是否已保存在数据库中，构建规则前设置 */
    protected boolean isInDataBase;

    /**
     * Entries checked, in order; an entry key with no rules in either map does nothing.
     */
    protected abstract List<String> entryKeys();

    /** 分录键 → 分录行规则（源字段、目标字段均为分录字段） */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /** 分录键 → 表头字段与分录字段合计的规则 */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /** 表头规则（源字段、目标字段均为表头字段） */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    @Override
    public void validate() {
        Set<String> savedPks = querySavedPks();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Ids are compared as strings on both sides, matching the getString reads in
            // querySavedPks.
            isInDataBase = savedPks.contains(String.valueOf(bill.getPkValue()));
            // Rules are built per bill after isInDataBase is set, so they can depend on it.
            Map<String, List<ValidateAndCorrectParam>> entryParams = buildEntryValidateParam();
            Map<String, List<ValidateAndCorrectParam>> entrySumParams = buildEntrySumValidateParam();
            for (String entryKey : entryKeys()) {
                List<DynamicObject> rows = bill.getDynamicObjectCollection(entryKey);
                if (rows == null) {
                    // A missing entry acts as no rows: row rules do nothing, and sum rules still
                    // run against a sum of zero.
                    rows = Collections.emptyList();
                }
                for (ValidateAndCorrectParam param : paramsOf(entryParams, entryKey)) {
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        // Example: target keys a and b with values 30 and 20 give 50, which is
                        // passed to the strategy with the row and the row's source value.
                        if (!param.getValidateStrategy().validate(row, row.getBigDecimal(param.getSrcKey()), sum(row, param.getTarKeys()))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("分录第%s行：%s",
                                    "AbstractBillSubmitAmountValidator_0", "fi-arapcommon", i + 1, param.getValidateInfo()));
                        }
                    }
                }
                for (ValidateAndCorrectParam param : paramsOf(entrySumParams, entryKey)) {
                    BigDecimal entrySum = BigDecimal.ZERO;
                    for (DynamicObject row : rows) {
                        // Example: two rows with target sums 50 and 25 give 75, which is checked
                        // against the header source field.
                        entrySum = entrySum.add(sum(row, param.getTarKeys()));
                    }
                    check(dataEntity, param, entrySum);
                }
            }
            for (ValidateAndCorrectParam param : buildTotalValidateParam()) {
                check(dataEntity, param, sum(bill, param.getTarKeys()));
            }
        }
    }

    /**
     * Shared by sum rules and header rules; the source value is always read from the bill header.
     */
    private void check(ExtendedDataEntity dataEntity, ValidateAndCorrectParam param, BigDecimal tarValue) {
        DynamicObject bill = dataEntity.getDataEntity();
        if (!param.getValidateStrategy().validate(bill, bill.getBigDecimal(param.getSrcKey()), tarValue)) {
            addErrorMessage(dataEntity, param.getValidateInfo());
        }
    }

    private static List<ValidateAndCorrectParam> paramsOf(Map<String, List<ValidateAndCorrectParam>> params, String entryKey) {
        // A null map, or no list for the key, means no rules.
        List<ValidateAndCorrectParam> list = params == null ? null : params.get(entryKey);
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * An empty key array sums to zero.
     */
    private static BigDecimal sum(DynamicObject data, String[] keys) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String key : keys) {
            sum = sum.add(data.getBigDecimal(key));
        }
        return sum;
    }

    private Set<String> querySavedPks() {
        List<Object> pks = new ArrayList<>(getDataEntities().length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            pks.add(dataEntity.getDataEntity().getPkValue());
        }
        Set<String> saved = new HashSet<>();
        // With no bills or no entity key, every bill counts as not stored and no query runs.
        if (pks.isEmpty() || getEntityKey() == null) {
            return saved;
        }
        for (DynamicObject row : QueryServiceHelper.query(getEntityKey(), "id", new QFilter("id", "in", pks).toArray())) {
            saved.add(row.getString("id"));
        }
        return saved;
    }
}
