/*
 * Checks the current-match details of invoice match records before the operation continues. For
 * each record it loads the linked match relation and match scheme. Relation entry row 0 is the
 * invoice side, and each later row is a counterpart object whose lines sit in a suffixed entry of
 * the record. For each counterpart it first rejects zero current-match values that the scheme's
 * formulas require. It then queries the audited counterpart lines, runs them through the
 * select-match handler to get the remaining unmatched figures, and flags lines that are missing or
 * overrun.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoFiledMapping;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;
import kd.fi.arapcommon.helper.BizExtendHelper;

/**
 * 匹配对象本次匹配明细校验
 */
public class MatchObjectValidator extends InvoiceMatchBaseValidator {

    /**
     * 本次匹配金额的错误码
     */
    private static final String CURMATCHAMT_ERR_CODE = "MatchObjectValidator_6";

    /**
     * Each record is checked on its own, and all problems are reported as fatal errors on that
     * record's data entity. A record with missing references is skipped and gets no error.
     */
    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            // 匹配关系
            DynamicObject matchRelationRef = matchRecord.getDynamicObject("matchrelation");
            // 匹配方案
            DynamicObject matchSchemeRef = matchRecord.getDynamicObject("matchscheme");
            if (matchRelationRef == null || matchSchemeRef == null) {
                continue;
            }

            // Loads the full relation and scheme by the referenced ids. If either cannot be
            // loaded, the record is skipped without an error.
            DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(matchRelationRef.getLong("id"));
            DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(matchSchemeRef.getLong("id"));
            if (matchRelation == null || matchScheme == null) {
                continue;
            }
            // 匹配记录单据id
            long matchRecordId = matchRecord.getLong("id");
            // 获取匹配方案的公式匹配字段
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
            // 存放发票端的公式字段
            Set<String> algoInvFields = new HashSet<>(2);
            // Collects the invoice-side field keys of the scheme's formula rows. Later, the
            // presence of the amount or price-total keys decides whether a zero current-match
            // amount or price total is rejected.
            for (DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry) {
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
            }
            // 匹配关系
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            // 发票端业务类型
            String invBizType = matchRelationObjects.get(0).getString("e_biztype");
            // 遍历对方单据类型
            for (int i = 1; i < matchRelationObjects.size(); i++) {
                // 匹配对象
                String matchObjectKey = matchRelationObjects.get(i).getDynamicObject("e_matchobject").getString("number");
                String matchObjectName = matchRelationObjects.get(i).getDynamicObject("e_matchobject").getString("name");
                // The counterpart's business type, together with the invoice-side type from row 0,
                // picks which checks apply below.
                String bizType = matchRelationObjects.get(i).getString("e_biztype");
                // 获取匹配对象分录标识后缀
                String suffix = getSuffix(i);
                // 匹配对象行
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                // 对方单据的id集合，用于过滤单据审核状态
                Set<Long> matchObjectIds = new HashSet<>(2);
                // 对方单据分录id集合
                Set<Long> matchObjectEntryIds = new HashSet<>(matchObjectEntry.size());
                // 循环每一行的对方单据，收集单据及分录id，并校验本次匹配字段是否为0
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    // Bill ids and line ids are gathered here so the query below returns only the
                    // bills and lines picked on this record.
                    matchObjectIds.add(matchObjectRow.getLong("billid_" + suffix));
                    matchObjectEntryIds.add(matchObjectRow.getLong("billentryid_" + suffix));
                    // 校验本次匹配基本数量是否为0
                    if (MatchBizType.QTY.VALUE().equals(invBizType) && MatchBizType.QTY.VALUE().equals(bizType)) {
                        // The zero base-quantity check runs only when both the invoice side and
                        // this counterpart are quantity type. For example, an invoice of QTY type
                        // against an AMT counterpart skips it.
                        BigDecimal curMatchBaseQty = matchObjectRow.getBigDecimal("curmatchbaseqty_" + suffix);
                        if (curMatchBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("匹配方案已设置“匹配基本数量”，%1$s（编号：%2$s）的“本次匹配基本数量”不允许为0，请修改。若无需匹配基本数量，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配基本数量”。",
                                    "MatchObjectValidator_5", "fi-ap-opplugin", new Object[0]), matchObjectName, billNo));
                        }
                    }

                    // 是否存在匹配金额的公式
                    if (MatchBizType.AMT.VALUE().equals(bizType)) {
                        // The amount check needs an AMT counterpart and a scheme formula that uses
                        // either the header or the detail amount key on the invoice side.
                        if (algoInvFields.contains(MatchAlgoFiledMapping.AMOUT.getInvoiceKey()) || algoInvFields.contains(MatchAlgoFiledMapping.E_AMOUT.getInvoiceKey())) {
                            // 获取本次匹配金额
                            BigDecimal curMatchAmt = matchObjectRow.getBigDecimal("curmatchamt_" + suffix);
                            // 设置了匹配金额公式时，本次匹配金额不允许为0
                            if (curMatchAmt.compareTo(BigDecimal.ZERO) == 0) {
                                String billNo = matchObjectRow.getString("billno_" + suffix);
                                String errorMsg = String.format(ResManager.loadKDString("匹配方案设置了“匹配金额”，所以匹配对象的“本次匹配金额”不允许为0，请修改。若无需匹配金额，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配金额和表头本次匹配金额”。",
                                        "MatchObjectValidator_6", "fi-ap-opplugin", new Object[0]), matchObjectName, billNo);
                                // Only this amount error goes through the extension hook, under
                                // CURMATCHAMT_ERR_CODE. The error is added only when the hook
                                // returns true, so an extension can suppress it.
                                if (BizExtendHelper.invokeBeforeAddError(this.getClass(), errorMsg, CURMATCHAMT_ERR_CODE, matchRecord)) {
                                    addFatalErrorMessage(dataEntity, errorMsg);
                                }
                            }
                        }

                        // This price-total check sits in the same AMT branch and is independent of
                        // the amount check. It fires when either the header or the detail
                        // price-total key is present among the invoice-side formula fields.
                        if (algoInvFields.contains(MatchAlgoFiledMapping.PRICETOTAL.getInvoiceKey()) || algoInvFields.contains(MatchAlgoFiledMapping.E_PRICETOTAL.getInvoiceKey())) {
                            // 获取本次匹配价税合计
                            BigDecimal curMatchTotalAmt = matchObjectRow.getBigDecimal("curmatchtotalamt_" + suffix);
                            // 设置了匹配价税合计公式时，本次匹配价税合计不允许为0
                            if (curMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                                String billNo = matchObjectRow.getString("billno_" + suffix);
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("匹配方案设置了“匹配价税合计”，所以匹配对象的“本次匹配价税合计”不允许为0，请修改。若无需匹配价税合计，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配价税合计和表头本次匹配价税合计”。",
                                        "MatchObjectValidator_7", "fi-ap-opplugin", new Object[0]), matchObjectName, billNo));
                            }
                        }
                    }
                }

                // 查询对方单据分录的未匹配价税合计和基本数量，用于判断本次匹配字段是否超额
                String entryName = InvoiceMatchHelper.getMatchObjectEntryName(matchObjectKey);
                // The filter keeps only bills with status C, limited to both the selected bill ids
                // and the selected line ids, sorted by id. Any line of an unaudited bill is
                // dropped here and later shows up as a missing row.
                DataSet basicDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey, "id," + entryName + ".id",
                        new QFilter[]{new QFilter("id", "in", matchObjectIds), new QFilter(entryName + ".id", "in", matchObjectEntryIds),
                                // 只允许已审核的可以匹配
                                new QFilter("billstatus", "=", "C")}, "id");
                // The context tells the handler which counterpart entity, record entry, relation
                // number, line entry and record id to work with. The handler's output rows supply
                // billentryid together with unmatchtotalamt or unmatchbaseqty.
                SelectMatchBillContext context = new SelectMatchBillContext();
                context.setEntityName(matchObjectKey);
                context.setMatchEntryKey("matchobjectentry_" + suffix);
                context.setMatchRelationNumber(matchRelation.getString("number"));
                context.setMatchBillEntryName(entryName);
                context.setMatchRecordId(matchRecordId);
                // 需要0的数据
                context.setNeedZeroData(true);
                // 获取可匹配的
                DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle(context, basicDataSet);
                // key:分录id，value:可匹配数据行
                Map<Long, Row> entryId2UnMatchMap = new HashMap<>(matchObjectEntryIds.size());
                // Iterates a copy of the handler output, and the original is closed once this
                // counterpart is done. If two rows share a line id, the later one replaces the
                // earlier.
                for (Row row : outDataSet.copy()) {
                    long entryid = row.getLong("billentryid");
                    entryId2UnMatchMap.put(entryid, row);
                }
                // 循环明细，加总同一行的对方单据的本次匹配价税合计和本次匹配基本数量
                // key:对方单据分录id，value（分录数据）:（单据编号、本次匹配价税合计、本次匹配基本数量）
                Map<Long, Map<String, Object>> entryId2EntryInfo = new HashMap<>(2);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                    Map<String, Object> entryInfoMap = entryId2EntryInfo.getOrDefault(matchObjectEntryId, new HashMap<>(1));
                    String billNo = matchObjectRow.getString("billno_" + suffix);
                    BigDecimal curMatchTotalAmt = matchObjectRow.getBigDecimal("curmatchtotalamt_" + suffix);
                    BigDecimal curMatchBaseQty = matchObjectRow.getBigDecimal("curmatchbaseqty_" + suffix);
                    entryInfoMap.put("billno", billNo);
                    entryInfoMap.put("curmatchtotalamt_", curMatchTotalAmt.add((BigDecimal) entryInfoMap.getOrDefault("curmatchtotalamt_", BigDecimal.ZERO)));
                    entryInfoMap.put("curmatchbaseqty_", curMatchBaseQty.add((BigDecimal) entryInfoMap.getOrDefault("curmatchbaseqty_", BigDecimal.ZERO)));
                    entryId2EntryInfo.put(matchObjectEntryId, entryInfoMap);
                }
                // 循环对方单据数据，用于校验
                // 已报错的对方单据编号，同一单据只报一次超额错误
                Set<String> errBillNo = new HashSet<>(1);
                // Checks each distinct selected line once, against the handler's row for that line
                // id.
                for (Map.Entry<Long, Map<String, Object>> entry : entryId2EntryInfo.entrySet()) {
                    long entryid = entry.getKey();
                    Row row = entryId2UnMatchMap.get(entryid);
                    Map<String, Object> entryInfo = entry.getValue();
                    // 未匹配的字段
                    StringBuilder unMatchStr = new StringBuilder();
                    // 本次匹配的字段
                    StringBuilder curMatchStr = new StringBuilder();
                    String billNo = (String) entryInfo.get("billno");
                    // 分录不在可匹配数据中：单据未审核或分录已变化
                    if (row == null) {
                        // A missing row means the query or handler returned nothing for this line,
                        // either because the bill is not status C or because the line is no longer
                        // there. This error is not de-duplicated by bill number.
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s（编号：%2$s）：单据状态不是“已审核”或所选匹配分录行发生改变，请重新匹配。",
                                "MatchObjectValidator_8", "fi-ap-opplugin", new Object[0]), matchObjectName, billNo));
                        continue;
                    }

                    // AMT counterparts compare the price total, and all other types compare the
                    // base quantity. An overrun is either opposite signs or a larger magnitude.
                    // With unmatched 40, a current value of 50 fails on magnitude and -10 fails on
                    // sign because the product is -400. A value of 40 passes. With unmatched 0,
                    // any non-zero value fails, because the product is 0 but the absolute value
                    // exceeds 0.
                    if (MatchBizType.AMT.VALUE().equals(bizType)) {
                        // 未匹配价税合计
                        BigDecimal unMatchTotalAmt = row.getBigDecimal("unmatchtotalamt");
                        // 本次匹配价税合计
                        BigDecimal curMatchTotalAmt = (BigDecimal) entryInfo.get("curmatchtotalamt_");
                        // 如果两数值相乘小于0，说明正负方向不同
                        // 如果本次匹配价税合计的绝对值大于未匹配价税合计的绝对值，说明本次匹配价税合计超额
                        if (curMatchTotalAmt.multiply(unMatchTotalAmt).compareTo(BigDecimal.ZERO) < 0 || curMatchTotalAmt.abs().compareTo(unMatchTotalAmt.abs()) > 0) {
                            // 发生了超额
                            String unMatchFieldName = ResManager.loadKDString("未匹配价税合计", "MatchObjectValidator_0", "fi-ap-opplugin", new Object[0]);
                            String curMatchFieldName = ResManager.loadKDString("本次匹配价税合计", "MatchObjectValidator_1", "fi-ap-opplugin", new Object[0]);
                            // The builders are created fresh for every line, and the separator
                            // goes in only when a field name has already been appended.
                            if (unMatchStr.length() > 0) {
                                unMatchStr.append("、");
                                curMatchStr.append("、");
                            }
                            unMatchStr.append(unMatchFieldName);
                            curMatchStr.append(curMatchFieldName);
                        }
                    } else {
                        // 未匹配基本数量
                        BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty");
                        // 本次匹配基本数量
                        BigDecimal curMatchBaseQty = (BigDecimal) entryInfo.get("curmatchbaseqty_");
                        // 如果两数值相乘小于0，说明正负方向不同
                        // 如果本次匹配数量的绝对值大于未匹配数量的绝对值，说明本次匹配基本数量超额
                        if (curMatchBaseQty.multiply(unMatchBaseQty).compareTo(BigDecimal.ZERO) < 0 || curMatchBaseQty.abs().compareTo(unMatchBaseQty.abs()) > 0) {
                            // 发生了超额
                            String unMatchFieldName = ResManager.loadKDString("未匹配基本数量", "MatchObjectValidator_2", "fi-ap-opplugin", new Object[0]);
                            // This quantity branch builds the same two field-name lists as the
                            // amount branch, using the base-quantity labels.
                            String curMatchFieldName = ResManager.loadKDString("本次匹配基本数量", "MatchObjectValidator_3", "fi-ap-opplugin", new Object[0]);
                            if (unMatchStr.length() > 0) {
                                unMatchStr.append("、");
                                curMatchStr.append("、");
                            }
                            unMatchStr.append(unMatchFieldName);
                            curMatchStr.append(curMatchFieldName);
                        }
                    }

                    // 如果有发现超额字段，则进行拼接错误信息，并且每次单据编号只出现一次
                    if (unMatchStr.length() > 0 && errBillNo.add(billNo)) {
                        // errBillNo.add returns false for a bill number already reported. As a
                        // result, a bill with several overrun lines gets one overrun message for
                        // this counterpart.
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”单据编号“%2$s”：“%3$s”超过其“%4$s”，请重新选单后重新匹配。",
                                "MatchObjectValidator_4", "fi-ap-opplugin", new Object[0]), matchObjectName, billNo, curMatchStr.toString(), unMatchStr.toString(), unMatchStr
                                .toString()));
                    }
                }

                // Closes the handler output before moving on to the next counterpart row of the
                // relation.
                outDataSet.close();
            }

        }
    }

    /**
     * Converts a relation row index into the suffix used in the record's entry and field keys. For
     * example, index 2 gives "b", which leads to matchobjectentry_b and billid_b.
     */
    private String getSuffix(int i) {
        return getSuffixMap().get(i);
    }

    /**
     * Builds a new map on every call that maps indexes 1 to 5 onto "a" to "e". Only these five
     * counterpart positions have a suffix.
     */
    private Map<Integer, String> getSuffixMap() {
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }

}
