/*
 * Checks, for each parameter item, whether a control value exceeds a contrast value by more than
 * the tolerance of the best-fitting enabled scheme. getAllResult loads the enabled schemes for the
 * bill and contrast entity pair once. matchScheme then picks a scheme for each item, and the
 * tolerance test sorts the item's pk into one of two lists. Items within tolerance appear in
 * neither list.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 容差匹配：按容差方案（ap_tolerancescheme）判断控制值是否超出对比值的容差范围。
 * 方案按单据、对比单据及维度（组织、币别、供应商、客户，未设置为不限）匹配，取设置维度最多者；
 * 容差 = 固定金额 amount + |对比值| × 比例 ratio%，按精度舍入
 */
public class ToleranceMatchService {

    private static final Log logger = LogFactory.getLog(ToleranceMatchService.class);
    public static final String ENTITY = "ap_tolerancescheme";
    /** 无适用容差方案的 pk */
    public static final String FAIL_TO_MATCH = "failtomatch";
    /** 超出容差的 pk */
    public static final String OVER_TOLERANCE = "overtolerance";
    /** 参数维度 → 方案字段 */
    private static final String[][] DIMENSIONS = {{"bos_org", "org"}, {"bd_currency", "currency"}, {"bd_supplier", "supplier"}, {"bd_customer", "customer"}};

    /**
     * @param params 每项含 pk、controlvalue、contrastvalue、precision 及各维度值
     * @return 原因 → pk 列表
     */
    public Map<String, Object> getAllResult(String billEntity, String contrastEntity, String controlField, String contrastField,
            List<Map<String, Object>> params) {
        logger.info("ToleranceMatchService: " + billEntity + "." + controlField + " vs " + contrastEntity + "." + contrastField);
        QFilter filter = new QFilter("billentity", "=", billEntity);
        filter.and("contrastentity", "=", contrastEntity);
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, "number,org,currency,supplier,customer,amount,ratio", filter.toArray());
        List<String> failToMatch = new ArrayList<>(params.size());
        List<String> overTolerance = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            String pk = String.valueOf(param.get("pk"));
            DynamicObject scheme = matchScheme(schemes, param);
            if (scheme == null) {
                failToMatch.add(pk);
                continue;
            }
            BigDecimal controlValue = (BigDecimal) param.get("controlvalue");
            BigDecimal contrastValue = (BigDecimal) param.get("contrastvalue");
            int precision = (Integer) param.get("precision");
            // Example: amount 5, ratio 2, contrast 1000 and precision 2 give 5 + 1000 × 2 / 100 =
            // 25.00.
            BigDecimal tolerance = scheme.getBigDecimal("amount")
                    .add(contrastValue.abs().multiply(scheme.getBigDecimal("ratio")).divide(BigDecimal.valueOf(100)))
                    .setScale(precision, RoundingMode.HALF_UP);
            // Only magnitudes are compared. A control of 1030 against a contrast of 1000 with
            // tolerance 25 exceeds it by 5 and is over; a difference of exactly 25 is not.
            if (controlValue.abs().subtract(contrastValue.abs()).compareTo(tolerance) > 0) {
                overTolerance.add(pk);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(FAIL_TO_MATCH, failToMatch);
        result.put(OVER_TOLERANCE, overTolerance);
        return result;
    }

    /** 维度全部相符的方案中设置维度最多的一个，没有时为 null */
    private static DynamicObject matchScheme(DynamicObjectCollection schemes, Map<String, Object> param) {
        DynamicObject matched = null;
        // Starting below zero lets a scheme with no dimensions set, which counts 0, still be
        // chosen.
        int matchedCount = -1;
        for (DynamicObject scheme : schemes) {
            int count = 0;
            for (String[] dimension : DIMENSIONS) {
                long schemeValue = scheme.getLong(dimension[1]);
                if (schemeValue == 0) {
                    continue;
                }
                Object value = param.get(dimension[0]);
                // A missing or non-numeric parameter value fails any dimension the scheme
                // restricts.
                if (!(value instanceof Number) || ((Number) value).longValue() != schemeValue) {
                    // A mismatch marks the scheme as unusable, and a count of -1 never beats
                    // matchedCount.
                    count = -1;
                    break;
                }
                count++;
            }
            // The strict comparison keeps the earliest of the schemes that set equally many
            // dimensions. For example, if two schemes both fix org and currency, the first one
            // queried wins.
            if (count > matchedCount) {
                matched = scheme;
                matchedCount = count;
            }
        }
        return matched;
    }
}
