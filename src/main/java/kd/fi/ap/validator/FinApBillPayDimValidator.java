/*
 * Checks each payable bill against the bills its detail rows point to, and requires their payment
 * dimension (and that dimension's member fields) to agree with the bill's own. validate() reads
 * the bill's payment dimension id and runs three checks in a fixed order. The first compares it
 * with source bill rows, the second with core bills and contracts at header level, and the third
 * compares member field values row by row against core bill and contract rows. Configuration and
 * data lookups go through helpers inherited from BaseRecPayDimValidator. Each check reports
 * through addErrorMessage on the same entity and returns on its own, so an error in one check does
 * not stop the later ones.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BaseRecPayDimValidator;

/**
 * @className: FinApBillPayDimValidator
 * @description: 收付款维度
 * - 应付单来源单分录行上的【付款维度】与本单【付款维度】一致
 * - 分录上核心单的付款维度与本单的【付款维度】一致
 **/
public class FinApBillPayDimValidator extends BaseRecPayDimValidator {
    private static final Log logger = LogFactory.getLog(FinApBillPayDimValidator.class);

    // 应付单实体编码
    private static final String ENTITY_FINAPBILL = "ap_finapbill";

    // 核心单据实体编码
    private static final String ENTITY_PUR_ORDER = "pm_purorderbill";      // 采购订单
    private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";  // 采购合同
    private static final String ENTITY_OM_ORDER = "pm_om_purorderbill";    // 委外采购订单
    private static final String ENTITY_SCPO = "sctm_scpo";                 // 代加工采购订单

    // 核心单据类型集合
    private static final Set<String> CORE_BILL_TYPES = new HashSet<>(Arrays.asList(
            ENTITY_PUR_ORDER, ENTITY_PUR_CONTRACT, ENTITY_OM_ORDER, ENTITY_SCPO
    ));

    // 单据字段
    private static final String FIELD_PAY_DIMENSION = "paydimension";      // 付款维度
    /**
     * Key of the payable bill's detail entry; the core bill and contract mappings are read under
     * the key "billentry" instead.
     */
    private static final String FIELD_DETAIL_ENTRY = "detailentry";        // 明细分录


    /**
     * Runs once per validated batch; each bill is checked on its own, with no state kept between
     * bills.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch ends validation at once, with no error.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject bill = extData.getDataEntity();
            //获取应付单收付款维度id
            DynamicObject payDimension = bill.getDynamicObject(FIELD_PAY_DIMENSION);
            // A bill with no payment dimension, or one whose id is 0, skips all three checks and
            // raises no error.
            if (payDimension == null || payDimension.getLong("id") == 0L) {
                continue;
            }
            long billPayDimId = payDimension.getLong("id");

            //明细分录
            String sourceBillType = bill.getString("sourcebilltype");
            // The same detail collection is passed to every check, and each check walks it again.
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(FIELD_DETAIL_ENTRY);

            // Check 1: 应付单来源单(含上游来源单)分录行上的【付款维度】是否与本单【付款维度】一致。
            checkSourceBillPayDim(extData, sourceBillType, billPayDimId, detailEntries);
            /*
             * Check 2: 核心单分录行上的【付款维度】与本单【付款维度】一致。
             * 合同字段同校验
             */
            checkCoreBillPayDim(extData, billPayDimId, detailEntries);

            //Check 3: 明细中的核心单/合同【和应付单】有相同的维度字段，且相同的维度字段分录值一致
            checkDimensionMembers(extData, payDimension, detailEntries);
        }
    }

    /**
     * Check 1: 应付单来源单(含上游来源单)分录行上的【付款维度】是否与本单的【付款维度】一致
     *
     * @param extData        当前单据扩展数据
     * @param sourceBillType 来源单据类型
     * @param billPayDimId   本单付款维度ID
     * @param detailEntries  应付单明细分录集合
     */
    private void checkSourceBillPayDim(ExtendedDataEntity extData,
                                       String sourceBillType,
                                       long billPayDimId,
                                       DynamicObjectCollection detailEntries) {
        // 1.1 获取来源单据配置，判断是否需要校验
        Map<String, RecPayDimConfig> configs = loadRecPayDimConfigs();
        // The configuration is keyed by source bill type; a type with no entry skips check 1
        // entirely, so only configured source types are compared.
        RecPayDimConfig config = configs.get(sourceBillType);
        if (config == null) {
            // 来源单据类型不在支持列表中，不需要校验
            return;
        }

        // 1.2 收集来源单据分录ID和单据ID
        List<Long> srcEntryIds = new ArrayList<>();
        // Bill ids go into a set because many rows usually share one source bill; entry ids stay a
        // list and may repeat.
        Set<Long> srcBillIdSet = new HashSet<>();
        for (DynamicObject entry : detailEntries) {
            String srcEntryIdStr = entry.getString("e_sourcebillentryid");
            String srcBillIdStr = entry.getString("e_sourcebillid");
            // Both parses share one try block. If the entry id fails, that row's bill id is not
            // added either; if only the bill id fails, the entry id is already in the list. The
            // trimmed text only decides emptiness, and parsing uses the raw string.
            try {
                if (srcEntryIdStr != null && !srcEntryIdStr.trim().isEmpty()) {
                    srcEntryIds.add(Long.parseLong(srcEntryIdStr));
                }
                if (srcBillIdStr != null && !srcBillIdStr.trim().isEmpty()) {
                    srcBillIdSet.add(Long.parseLong(srcBillIdStr));
                }
            } catch (NumberFormatException e) {
                logger.warn("解析来源单分录ID失败: {}", srcEntryIdStr);
            }
        }
        // The id set is copied to a list to match the signature of the query helper.
        List<Long> srcBillIds = new ArrayList<>(srcBillIdSet);

        // 1.3 根据配置判断：字段在单据头还是分录
        if (config.entryField) {
            // 字段在分录上：使用分录ID匹配
            if (srcEntryIds.isEmpty()) {
                // When the configured field sits on the entry, rows must give source entry ids;
                // with none, check 1 logs and ends without error.
                logger.info("分录上源单分录ID为空，跳过【来源单分录的付款维度一致性校验】");
                return;
            }
        } else {
            // 字段在单据头：使用单据ID匹配
            if (srcBillIds.isEmpty()) {
                // When the field sits on the header, only source bill ids are needed; with none,
                // check 1 logs and ends.
                logger.info("分录上源单ID为空，跳过【来源单分录的付款维度一致性校验】");
                return;
            }
        }

        // 1.4 构建错误消息
        String errMsg = ResManager.loadKDString(
                "开发平台-应付-扩展设置-收付款维度配置错误：源单类型[{0}]的配置错误，请检查！",
                "FinApBillPayDimValidator_1",
                "fi-ap-opplugin",
                sourceBillType
        );
        // One message serves both failures below: source rows that disagree with each other, and a
        // single source value that differs from this bill.
        String errMsgCheck = ResManager.loadKDString(
                "明细分录行的来源单据分录【付款维度】不同，不允许保存/提交！",
                "FinApBillPayDimValidator_0",
                "fi-ap-opplugin"
        );

        // 1.5 查询来源单据分录上的付款维度ID
        Map<Long, Long> srcId2PayDimId = querySrcEntryPayDimIds(sourceBillType, srcEntryIds, srcBillIds, errMsg);

        // 1.6 提取所有来源单据分录付款维度ID（去重去0）
        Set<Long> srcPayDimIds = new HashSet<>(srcId2PayDimId.values());
        // Rows without a source dimension map to null or 0; removing both means they never count
        // as a conflict. Example: values {5, 0, null, 5} leave {5}.
        srcPayDimIds.remove(null);
        srcPayDimIds.remove(0L);

        // Source rows with no dimension at all pass check 1.
        if (srcPayDimIds.isEmpty()) {
            return;
        }

        // 1.7 来源单分录的付款维度不一致
        if (srcPayDimIds.size() > 1) {
            // Two or more distinct source dimensions, for example {5, 7}, fail no matter what this
            // bill holds.
            addErrorMessage(extData, errMsgCheck);
            return;
        }

        // 1.8 来源单据分录付款维度与本单不一致
        long srcPayDimId = srcPayDimIds.iterator().next();
        // Exactly one source dimension remains; for example a source value of 5 against a bill
        // value of 7 adds the error.
        if (srcPayDimId != billPayDimId) {
            addErrorMessage(extData, errMsgCheck);
        }
    }

    /**
     * Check 2: 核心单分录行上的【付款维度】一致性(含关联采购合同)
     * 分录上核心单的付款维度与本单[付款维度]一致
     * 如果[核心单]与[本单]的付款维度不一致，报错：核心单{0}付款维度与本单不同，请检查！
     *
     * @param extData       当前单据扩展数据
     * @param billPayDimId  本单付款维度ID
     * @param detailEntries 应付单明细分录集合
     */
    private void checkCoreBillPayDim(ExtendedDataEntity extData,
                                     long billPayDimId,
                                     DynamicObjectCollection detailEntries) {
        // 2.1 收集需要查询付款维度的核心单据ID和合同单据ID（按单据类型分组）
        Map<String, Set<Long>> coreTypeToIds = new HashMap<>(4);
        // Contract ids are collected separately from core ids, so one row can add both a core bill
        // and a contract. They are grouped by the row's contract entity (purchase contract when
        // blank).
        Map<String, Set<Long>> conMap = new HashMap<>(1);

        for (DynamicObject entry : detailEntries) {
            String coreType = entry.getString("corebilltype");
            long coreBillId = entry.getLong("corebillid");

            // 收集核心单据ID
            if (CORE_BILL_TYPES.contains(coreType) && coreBillId != 0L) {
                // Only the four listed core types with a non-zero bill id are grouped by type for
                // one batched query per type.
                coreTypeToIds.computeIfAbsent(coreType, k -> new HashSet<>()).add(coreBillId);
            }

            // 收集合同单据ID
            long conBillId = entry.getLong("e_conbillid");
            // Contract ids are taken from every row with a non-zero e_conbillid, whatever its core
            // type.
            if (conBillId != 0L) {
                DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
                String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
                conMap.computeIfAbsent(StringUtils.isEmpty(conBillEntity) ? ENTITY_PUR_CONTRACT : conBillEntity, k -> new HashSet<>()).add(conBillId);
            }
        }

        // 2.2 批量查询核心单据付款维度
        Map<Long, Long> coreBillId2PayDimId = batchQueryBillPayDimId(coreTypeToIds, FIELD_PAY_DIMENSION);


        // 2.3 批量查询合同单据付款维度
        Map<Long, Long> conBillId2PayDimId = new HashMap<>();
        // The contract query runs only when at least one contract id exists, and otherwise the map
        // stays empty.
        if (!conMap.isEmpty()) {
            conBillId2PayDimId = batchQueryBillPayDimId(conMap, FIELD_PAY_DIMENSION);
        }

        // 2.4 校验核心单付款维度一致性
        for (DynamicObject entry : detailEntries) {
            // Second pass: each row's core bill is checked before its contract, and the loop stops
            // at the first mismatch, so at most one check-2 error is added per bill.
            String coreType = entry.getString("corebilltype");
            long coreBillId = entry.getLong("corebillid");
            long conBillId = entry.getLong("e_conbillid");
            String coreBillNo = entry.getString("corebillno");

            // 校验核心单据
            if (CORE_BILL_TYPES.contains(coreType) && coreBillId != 0L) {
                // Results are keyed only by bill id, so ids from different core types share one
                // map.
                Long coreDimId = coreBillId2PayDimId.get(coreBillId);
                // A missing or 0 dimension on the core bill passes; the Long is unboxed, so the
                // comparison with billPayDimId is numeric.
                if (coreDimId != null && coreDimId != 0L && coreDimId != billPayDimId) {

                    addErrorMessage(extData, buildCheck2Message(coreBillNo, null));
                    return;
                }
            }

            // 校验合同
            if (conBillId != 0L) {
                // A contract lookup miss gives null, which passes below just as a 0 dimension
                // does.
                Long conDimId = conBillId2PayDimId.get(conBillId);
                String conBillNo = entry.getString("e_conbillnumber");
                if (StringUtils.isEmpty(conBillNo)) {
                    // When the row has no contract number, it is queried even before the dimension
                    // is compared, once per such row.
                    DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
                    String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
                    conBillNo = queryBillNo(StringUtils.isEmpty(conBillEntity) ? ENTITY_PUR_CONTRACT : conBillEntity, conBillId);
                }
                // Same rule as for core bills: only a non-null, non-zero contract dimension that
                // differs from the bill's is an error.
                if (conDimId != null && conDimId != 0L && conDimId != billPayDimId) {

                    addErrorMessage(extData, buildCheck2Message(null, conBillNo));
                    return;
                }
            }
        }
    }

    /**
     * Picks the core bill wording whenever coreBillNo is non-null; otherwise it uses the contract
     * wording with conBillNo as the placeholder.
     */
    private String buildCheck2Message(String coreBillNo, String conBillNo) {
        if (coreBillNo != null) {
            return ResManager.loadKDString(
                    "核心单{0}付款维度与本单不同，请检查！",
                    "FinApBillPayDimValidator_2",
                    "fi-ap-opplugin",
                    coreBillNo
            );
        } else {
            return ResManager.loadKDString(
                    "合同{0}付款维度与本单不同，请检查！",
                    "FinApBillPayDimValidator_3",
                    "fi-ap-opplugin",
                    conBillNo
            );
        }
    }

    /**
     * 异常逻辑校验 应付单缺失收付款维度的维度成员字段映射
     *
     * @param extData      当前单据扩展数据
     * @param payDimension 收付款维度对象
     */
    private void finApBillMissDimMemberMapping(ExtendedDataEntity extData, DynamicObject payDimension) {
        //获取收付款维度名称
        String payDimensionName = payDimension.getString("name");
        // Used both when the payable bill has no member field mapping and when a core or contract
        // mapping lists more fields than the payable bill does.
        logger.warn("财务应付单缺失收付款维度[{}]的维度成员字段映射，请检查！", payDimensionName);
        addErrorMessage(extData, ResManager.loadKDString(
                "财务应付单缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                "FinApBillPayDimValidator_4",
                "fi-ap-opplugin",
                payDimensionName
        ));
    }

    /**
     * Check 3: 明细中的核心单/合同【和应付单】有相同的维度字段，且相同的维度字段分录值一致
     *
     * @param extData       当前单据扩展数据
     * @param payDimension  收付款维度对象
     * @param detailEntries 明细分录
     */
    private void checkDimensionMembers(ExtendedDataEntity extData,
                                       DynamicObject payDimension,
                                       DynamicObjectCollection detailEntries) {
        // Check 3 fetches the mapping for this bill's dimension id. The mapping is keyed by entry
        // name, with an ordered set of field names for each entry.
        long billPayDimId = payDimension.getLong("id");
        String payDimensionName = payDimension.getString("name");

        // 3.1 查询配置信息：应付单收付款维度配置
        Map<String, LinkedHashSet<String>> apDimFields = getDimensionFields(ENTITY_FINAPBILL, billPayDimId);
        // With no mapping for the payable bill, check 3 reports the missing mapping and compares
        // nothing.
        if (apDimFields == null || apDimFields.isEmpty()) {
            //应付单缺失收付款维度的维度成员字段映射，请检查！
            finApBillMissDimMemberMapping(extData, payDimension);
            return;
        }

        // 3.2 检查字段是否存在
        LinkedHashSet<String> apEntryFields = apDimFields.get(FIELD_DETAIL_ENTRY);
        // A mapping that has no fields for the detail entry counts as missing too.
        if (apEntryFields == null || apEntryFields.isEmpty()) {
            //应付单缺失收付款维度的维度成员字段映射，请检查！
            finApBillMissDimMemberMapping(extData, payDimension);
            return;
        }

        logger.info("收付款维度[{}]中财务应付单已配置的分录维度成员字段有: {}", payDimensionName, apEntryFields);

        // Empty map handed to the existence check to collect field descriptions; the two member
        // checks later read from it to name the mismatched field in messages.
        Map<String, String> apEntryFieldDesc = new HashMap<>(apEntryFields.size());
        // If any mapped field is absent from the detail entry, one error is added and both the
        // core and contract member checks are skipped.
        if (!checkFieldsExistOnEntity(ENTITY_FINAPBILL, FIELD_DETAIL_ENTRY, apEntryFields, apEntryFieldDesc)) {
            // 分录上缺少收付款维度[{0}]的维度成员字段，请检查。
            addErrorMessage(extData, ResManager.loadKDString(
                    "分录上缺少收付款维度[{0}]的维度成员字段，请检查！",
                    "FinApBillPayDimValidator_6",
                    "fi-ap-opplugin",
                    payDimensionName
            ));
            return;
        }
        // Past this point both member checks run. Each stops at its first mismatching row, so
        // one bill can get at most one core error and one contract error.

        // 3.3核心单校验维度成员
        checkCoreDimensionMembers(extData, payDimension, detailEntries, apEntryFields, apEntryFieldDesc);

        // 3.4合同校验维度成员
        checkConDimensionMembers(extData, payDimension, detailEntries, apEntryFields, apEntryFieldDesc);
    }

    /**
     * 核心单据缺失收付款维度的维度成员字段映射
     *
     * @param extData      当前单据扩展数据
     * @param coreType     核心单据类型
     * @param payDimension 收付款维度对象
     */
    private void coreBillMissDimMemberMapping(ExtendedDataEntity extData,
                                              String coreType,
                                              DynamicObject payDimension) {
        // The core type appears only in the log line; the user message names just the dimension.
        String payDimensionName = payDimension.getString("name");
        logger.warn("核心单据[{}]缺失收付款维度[{}]的维度成员字段映射，请检查！", coreType, payDimensionName);
        addErrorMessage(extData, ResManager.loadKDString(
                "核心单据缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                "FinApBillPayDimValidator_5",
                "fi-ap-opplugin",
                payDimensionName
        ));
    }

    /**
     * 核心单校验
     *
     * @param extData           当前单据扩展数据
     * @param payDimension      收付款维度对象
     * @param detailEntries     明细分录
     * @param apEntryFields     应付单已配置的分录维度成员字段
     * @param apEntryFieldDesc  应付单字段描述映射
     */
    private void checkCoreDimensionMembers(ExtendedDataEntity extData,
                                           DynamicObject payDimension,
                                           DynamicObjectCollection detailEntries,
                                           LinkedHashSet<String> apEntryFields,
                                           Map<String, String> apEntryFieldDesc) {
        // Fields are compared per row, keyed by the core bill entry id (corebillentryid) instead
        // of the bill id used in check 2.
        long billPayDimId = payDimension.getLong("id");
        String payDimensionName = payDimension.getString("name");

        //收集需要校验的核心单分录ID集合 coreType, Set<entryId>
        Map<String, Set<Long>> coreTypeToEntryIds = new HashMap<>(4);
        // Groups core entry ids by core type so that the mapping and the values load once per
        // type.
        for (DynamicObject entry : detailEntries) {
            String coreType = entry.getString("corebilltype");
            if (CORE_BILL_TYPES.contains(coreType)) {
                long coreEntryId = entry.getLong("corebillentryid");
                if (coreEntryId != 0L) {
                    coreTypeToEntryIds.computeIfAbsent(coreType, k -> new HashSet<>()).add(coreEntryId);
                }
            }
        }

        // No row points to a core entry of a listed type, so there is nothing to compare.
        if (coreTypeToEntryIds.isEmpty()) {
            return;
        }

        // 预先批量加载所有核心单分录的字段值: entryId -> (fieldName -> value)
        Map<Long, Map<String, Object>> coreEntryFieldValues = new HashMap<>(detailEntries.size());
        //遍历核心单，批量查询核心单据分录字段（放缓存 coreEntryFieldValues 里）
        // 缓存核心单据类型的实际字段:coreType -> fieldSet
        Map<String, LinkedHashSet<String>> coreTypeToFields = new HashMap<>(coreTypeToEntryIds.size());
        Map<String, String> coreEntryFieldDesc = new HashMap<>(apEntryFields.size());
        // Each core type goes through mapping lookup, count comparison, field existence and value
        // loading. A mapping problem moves on to the next type, but missing fields end the whole
        // core check.
        for (Map.Entry<String, Set<Long>> e : coreTypeToEntryIds.entrySet()) {
            String coreType = e.getKey();
            Set<Long> coreEntryIds = e.getValue();
            if (coreEntryIds.isEmpty()) {
                continue;
            }
            // The core type's own mapping for the same dimension id; its entry fields are read
            // under "billentry".
            Map<String, LinkedHashSet<String>> coreDimFields = getDimensionFields(coreType, billPayDimId);
            if (coreDimFields == null || coreDimFields.isEmpty()) {
                //核心单据缺失收付款维度的维度成员字段映射，请检查！
                coreBillMissDimMemberMapping(extData, coreType, payDimension);
                // The error is added and the type is skipped; its rows later find no loaded values
                // and are passed over.
                continue;
            }
            LinkedHashSet<String> coreEntryFieldSet = coreDimFields.get("billentry");
            logger.info("收付款维度[{}]中核心单[{}]已配置的分录维度成员字段有: {}", payDimensionName, coreType, coreEntryFieldSet);
            if (coreEntryFieldSet == null || coreEntryFieldSet.isEmpty()) {
                //核心单据缺失收付款维度的维度成员字段映射，请检查！
                coreBillMissDimMemberMapping(extData, coreType, payDimension);
                continue;
            }
            // Stored before the count comparison, so a type whose count differs is still listed,
            // but its values are never loaded and its rows are skipped at the value lookup.
            coreTypeToFields.put(coreType, coreEntryFieldSet);

            //如果映射字段数不相同
            if (apEntryFields.size() != coreEntryFieldSet.size()) {
                //应付单维度成员比核心单多
                if (apEntryFields.size() > coreEntryFieldSet.size()) {
                    //核心单据缺失收付款维度的维度成员字段映射，请检查！
                    coreBillMissDimMemberMapping(extData, coreType, payDimension);
                    // Example: 3 payable fields against 2 core fields reports the core bill's
                    // mapping as missing.
                    continue;
                } else {
                    //应付单缺失收付款维度的维度成员字段映射，请检查！
                    finApBillMissDimMemberMapping(extData, payDimension);
                    // Example: 2 payable fields against 3 core fields reports the payable bill's
                    // mapping as missing instead.
                    continue;
                }
            }

            // 检查核心单分录字段是否存在
            if (!checkFieldsExistOnEntity(coreType, "billentry", coreEntryFieldSet, coreEntryFieldDesc)) {
                // Unlike mapping problems, a mapped field missing from the core entry ends the
                // whole core check after one error.
                logger.warn("核心单[{}]分录上缺少收付款维度[{}]的维度成员字段{}，请检查！", coreType, payDimensionName,
                        coreEntryFieldSet.toString());
                // 核心单分录字段需要检查存在性
                addErrorMessage(extData, ResManager.loadKDString(
                        "核心单分录上缺少收付款维度[{0}]的维度成员字段，请检查！",
                        "FinApBillPayDimValidator_7",
                        "fi-ap-opplugin",
                        payDimensionName
                ));
                return;
            }
            //批量加载核心单分录字段值
            batchLoadCoreEntryFieldValues(coreType, "billentry", coreEntryIds, coreEntryFieldSet, coreEntryFieldValues);
        }


        // 遍历核心单，校验维度成员字段
        String[] fieldNames = apEntryFields.toArray(new String[0]);
        // Rows are numbered from one for messages, so row index 0 is reported as row 1.
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject entry = detailEntries.get(i);

            String coreType = entry.getString("corebilltype");
            long coreEntryId = entry.getLong("corebillentryid");
            long coreBillId = entry.getLong("corebillid");
            String coreBillNo = entry.getString("corebillno");
            // The core number is queried for any row without one before the type and id guard
            // below, including rows that will be skipped.
            if (StringUtils.isEmpty(coreBillNo)) {
                coreBillNo = queryBillNo(coreType, coreBillId);
            }
            int seq = i + 1;

            // Rows with an unsupported core type or no core entry id are logged and left out.
            if (!CORE_BILL_TYPES.contains(coreType) || coreEntryId == 0L) {
                logger.warn("单据不支持核心单类型[{}]或核心单分录ID[{}]为空", coreType, coreEntryId);
                continue;
            }
            // Values are keyed only by entry id, across all core types.
            Map<String, Object> coreFieldValues = coreEntryFieldValues.get(coreEntryId);
            if (coreFieldValues == null) {
                logger.warn("单据核心单分录[{}]对应的维度成员字段值为空", coreEntryId);
                continue;
            }
            // A type missing here had no usable mapping, and its rows are not compared.
            LinkedHashSet<String> coreFieldSet = coreTypeToFields.get(coreType);
            if (coreFieldSet == null) {
                continue;
            }
            // Both name arrays come from LinkedHashSets in configured order. The payable field
            // count is passed as the length, and it equals the core count for every type whose
            // values were loaded.
            String[] coreFieldNames = coreFieldSet.toArray(new String[0]);

            String coreEntrySeqStr = entry.getString("corebillentryseq");
            // A blank core row number shows as an empty string in the message.
            if (StringUtils.isEmpty(coreEntrySeqStr)) {
                coreEntrySeqStr = "";
            }

            // 检查维度成员值是否一致
            String mismatchedField = findMismatchedDimensionField(
                    entry, fieldNames, coreFieldNames, coreFieldValues, apEntryFields.size());
            // The first mismatching row adds one error naming the payable field's description and
            // ends the core check.
            if (mismatchedField != null) {
                // 分录行{0}的维度成员[{1}]与核心单{2}对应分录行{3}不同，请检查
                addErrorMessage(extData, ResManager.loadKDString(
                        "分录行{0}的维度成员[{1}]与核心单{2}对应分录行{3}不同，请检查！",
                        "FinApBillPayDimValidator_8",
                        "fi-ap-opplugin",
                        seq,
                        apEntryFieldDesc.get(mismatchedField),
                        coreBillNo,
                        coreEntrySeqStr
                ));
                // 一个问题都不可以
                return;
            }


        }
    }

    /**
     * 合同实体缺失收付款维度的维度成员字段映射
     *
     * @param extData        当前单据扩展数据
     * @param conBillEntity  合同实体编码
     * @param payDimensionName 收付款维度名称
     */
    private void conBillMissDimMemberMapping(ExtendedDataEntity extData,
                                             String conBillEntity,
                                             String payDimensionName) {
        // The contract entity appears only in the log line; the user message names just the
        // dimension.
        logger.warn("合同实体[{}]缺失收付款维度[{}]的维度成员字段映射，请检查！", conBillEntity, payDimensionName);
        addErrorMessage(extData, ResManager.loadKDString(
                "合同缺失收付款维度[{0}]的维度成员字段映射，请检查！",
                "FinApBillPayDimValidator_9",
                "fi-ap-opplugin",
                payDimensionName
        ));
    }

    /**
     * 合同校验维度成员
     *
     * @param extData           当前单据扩展数据
     * @param payDimension      收付款维度对象
     * @param detailEntries     明细分录
     * @param apEntryFields     应付单已配置的分录维度成员字段
     * @param apEntryFieldDesc  应付单字段描述映射
     */
    private void checkConDimensionMembers(ExtendedDataEntity extData,
                                          DynamicObject payDimension,
                                          DynamicObjectCollection detailEntries,
                                          LinkedHashSet<String> apEntryFields,
                                          Map<String, String> apEntryFieldDesc) {
        // Works like the core member check, but keyed by contract entry id and grouped by contract
        // entity.
        long billPayDimId = payDimension.getLong("id");
        String payDimensionName = payDimension.getString("name");

        //收集需要校验的合同分录ID集合 conBillEntity -> Set<entryId>
        Map<String, Set<Long>> conTypeToEntryIds = new HashMap<>(4);
        for (DynamicObject entry : detailEntries) {
            // The contract entity is the primary key of the e_conbillentity reference, turned into
            // a string.
            DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
            String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
            // A missing or blank entity falls back to the purchase contract entity, so such rows
            // are grouped with it.
            if (StringUtils.isEmpty(conBillEntity)) {
                // 如果合同实体为空，取默认采购合同实体
                conBillEntity = ENTITY_PUR_CONTRACT;
            }
            // Only rows with a non-zero contract entry id join the check.
            long conBillEntryId = entry.getLong("e_conbillentryid");
            if (conBillEntryId != 0L) {
                conTypeToEntryIds.computeIfAbsent(conBillEntity, k -> new HashSet<>()).add(conBillEntryId);
            }
        }

        // No row points to a contract entry, so check 3 ends here for contracts.
        if (conTypeToEntryIds.isEmpty()) {
            return;
        }

        // 预先批量加载所有合同分录的字段值: entryId -> (fieldName -> value)
        Map<Long, Map<String, Object>> conEntryFieldValues = new HashMap<>(detailEntries.size());
        // 缓存合同实体的实际字段:  conBillEntity -> fieldSet
        Map<String, LinkedHashSet<String>> conTypeToFields = new HashMap<>(conTypeToEntryIds.size());
        Map<String, String> conEntryFieldDesc = new HashMap<>(apEntryFields.size());

        // Each contract entity goes through the same order as core types: mapping, count,
        // existence, then batched value loading.
        for (Map.Entry<String, Set<Long>> e : conTypeToEntryIds.entrySet()) {
            String conBillEntity = e.getKey();
            Set<Long> conEntryIds = e.getValue();
            if (conEntryIds.isEmpty()) {
                continue;
            }
            //如果没有对应的维度配置
            Map<String, LinkedHashSet<String>> conDimFields = getDimensionFields(conBillEntity, billPayDimId);
            // No mapping for this entity adds an error and moves on to the next entity; its rows
            // get no values and are skipped later.
            if (conDimFields == null || conDimFields.isEmpty()) {
                //合同缺失收付款维度的维度成员字段映射，请检查！
                conBillMissDimMemberMapping(extData, conBillEntity, payDimensionName);
                continue;
            }
            //合同分录
            LinkedHashSet<String> conEntryFieldSet = conDimFields.get("billentry");
            // Contract mappings are read under the "billentry" key, as for core bills.
            if (conEntryFieldSet == null || conEntryFieldSet.isEmpty()) {
                //合同缺失收付款维度的维度成员字段映射，请检查！
                conBillMissDimMemberMapping(extData, conBillEntity, payDimensionName);
                continue;
            }
            logger.info("收付款维度[{}]中合同[{}]已配置的分录维度成员字段有: {}", payDimensionName, conBillEntity, conEntryFieldSet);
            // Stored before the count comparison, so a count mismatch still leaves the entity
            // listed, with no values loaded.
            conTypeToFields.put(conBillEntity, conEntryFieldSet);

            //如果映射字段数不相同
            if (apEntryFields.size() != conEntryFieldSet.size()) {
                //应付单维度成员比合同多
                if (apEntryFields.size() > conEntryFieldSet.size()) {
                    //合同缺失收付款维度的维度成员字段映射
                    conBillMissDimMemberMapping(extData, conBillEntity, payDimensionName);
                    // Example: 3 payable fields against 2 contract fields reports the contract
                    // mapping as missing.
                    continue;
                } else {
                    //应付单缺失收付款维度的维度成员字段映射，请检查！
                    finApBillMissDimMemberMapping(extData, payDimension);
                    // The reverse, for example 2 against 3, reports the payable bill's mapping
                    // instead.
                    continue;
                }
            }

            // 检查合同分录字段是否存在
            if (!checkFieldsExistOnEntity(conBillEntity, "billentry", conEntryFieldSet, conEntryFieldDesc)) {
                // A mapped field missing from the contract entry ends the contract check after one
                // error.
                logger.warn("合同[{}]分录上缺少收付款维度[{}]的维度成员字段{}，请检查！", conBillEntity, payDimensionName,
                        conEntryFieldSet.toString());
                // 合同分录字段需要检查存在性
                addErrorMessage(extData, ResManager.loadKDString(
                        "合同分录上缺少收付款维度[{0}]的维度成员字段，请检查！",
                        "FinApBillPayDimValidator_10",
                        "fi-ap-opplugin",
                        payDimensionName
                ));
                return;
            }
            //批量加载合同分录的字段值到map conEntryFieldValues
            batchLoadCoreEntryFieldValues(conBillEntity, "billentry", conEntryIds, conEntryFieldSet, conEntryFieldValues);
        }

        // 遍历合同明细，校验维度成员字段
        String[] fieldNames = apEntryFields.toArray(new String[0]);
        // Second pass: compares each row with its loaded contract entry values, numbering rows
        // from one.
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject entry = detailEntries.get(i);

            // The entity is resolved the same way as during collection, so the lookup below uses
            // the same key.
            DynamicObject conBillEntityObj = (DynamicObject) entry.get("e_conbillentity");
            String conBillEntity = conBillEntityObj != null ? conBillEntityObj.getPkValue().toString() : null;
            long conBillEntryId = entry.getLong("e_conbillentryid");
            long conBillId = entry.getLong("e_conbillid");
            String conBillNo = entry.getString("e_conbillnumber");
            String conBillRowNum = entry.getString("e_conbillrownum");
            int seq = i + 1;

            // Rows without a contract entry id are skipped before any defaulting or number query.
            if (conBillEntryId == 0L) {
                continue;
            }

            if (StringUtils.isEmpty(conBillEntity)) {
                // 如果合同实体为空，取默认采购合同实体
                conBillEntity = ENTITY_PUR_CONTRACT;
            }

            // No values means the entity's mapping failed or the entry returned nothing; the row
            // is logged and skipped.
            Map<String, Object> conFieldValues = conEntryFieldValues.get(conBillEntryId);
            if (conFieldValues == null) {
                logger.warn("单据合同分录[{}]对应的维度成员字段值为空", conBillEntryId);
                continue;
            }
            // Guards against a row whose entity differs from the one its values were loaded under.
            LinkedHashSet<String> conFieldSet = conTypeToFields.get(conBillEntity);
            if (conFieldSet == null) {
                continue;
            }
            String[] conFieldNames = conFieldSet.toArray(new String[0]);

            // 处理合同行号和单号
            if (StringUtils.isEmpty(conBillRowNum)) {
                // A blank contract row number shows as an empty string in the message.
                conBillRowNum = "";
            }
            if (StringUtils.isEmpty(conBillNo)) {
                // Unlike the core check, the contract number is queried only for rows that passed
                // every guard.
                conBillNo = queryBillNo(conBillEntity, conBillId);
            }

            // 检查维度成员值是否一致
            String mismatchedField = findMismatchedDimensionField(
                    entry, fieldNames, conFieldNames, conFieldValues, apEntryFields.size());
            // The first mismatching row adds one error and ends the contract check; later rows are
            // not compared.
            if (mismatchedField != null) {
                // 分录行{0}的维度成员[{1}]与合同{2}对应分录行{3}不同，请检查！
                addErrorMessage(extData, ResManager.loadKDString(
                        "分录行{0}的维度成员[{1}]与合同{2}对应分录行{3}不同，请检查！",
                        "FinApBillPayDimValidator_11",
                        "fi-ap-opplugin",
                        seq,
                        apEntryFieldDesc.get(mismatchedField),
                        conBillNo,
                        conBillRowNum
                ));
                // 一个问题都不可以
                return;
            }
        }
    }

}
