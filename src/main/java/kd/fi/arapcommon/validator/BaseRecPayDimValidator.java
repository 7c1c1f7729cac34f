/*
 * Helpers for validators that compare receipt and payment dimension values across bills.
 * loadRecPayDimConfigs tells, per source bill type, whether the dimension field sits on the header
 * or an entry. querySrcEntryPayDimIds uses that to map source ids to dimension ids. A dimension id
 * then leads through getDimensionFields to member field keys per entry, through
 * checkFieldsExistOnEntity to their display names, and through batchLoadCoreEntryFieldValues to
 * their stored values. findMismatchedDimensionField compares such values pairwise through
 * normalize, which AbstractPlanDimModifyValidator also uses.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收付款维度校验基类：源单收付款维度配置读取 arap_paydimconfig，
 * 维度成员字段映射读取收付款维度 arap_recpaydim 的 memberentry（entity、entrykey、field，按行序）
 */
public abstract class BaseRecPayDimValidator extends AbstractValidator {
    public static final String CONFIG_ENTITY = "arap_paydimconfig";
    public static final String PAYDIM_ENTITY = "arap_recpaydim";

    /** 源单收付款维度配置 */
    public static class RecPayDimConfig {
        /** 收付款维度字段在分录上（按源单分录ID匹配），否则在单据头（按源单ID匹配） */
        public boolean entryField;
        /**
         * Read only when entryField is true.
         */
        public String entryKey;
        /**
         * Key of the dimension field, on the header or on the entry named by entryKey.
         */
        public String payDimField;
    }

    /** 源单类型 → 配置 */
    protected Map<String, RecPayDimConfig> loadRecPayDimConfigs() {
        Map<String, RecPayDimConfig> configs = new HashMap<>();
        // A null filter reads every configuration row; if two rows share a source bill type, the
        // one read later replaces the earlier.
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "sourcebilltype,entryfield,entrykey,paydimfield", null)) {
            RecPayDimConfig config = new RecPayDimConfig();
            config.entryField = row.getBoolean("entryfield");
            config.entryKey = row.getString("entrykey");
            config.payDimField = row.getString("paydimfield");
            configs.put(row.getString("sourcebilltype"), config);
        }
        return configs;
    }

    /** 源单分录ID（或源单ID）→ 收付款维度ID；配置的字段在源单上不存在时抛出 configErrMsg */
    protected Map<Long, Long> querySrcEntryPayDimIds(String sourceBillType, List<Long> srcEntryIds, List<Long> srcBillIds, String configErrMsg) {
        RecPayDimConfig config = loadRecPayDimConfigs().get(sourceBillType);
        DataEntityPropertyCollection props = config == null ? null
                : properties(sourceBillType, config.entryField ? config.entryKey : null);
        // A missing configuration, an entry key that names no entry, an empty dimension field key
        // or one absent from those properties all end in configErrMsg.
        if (props == null || StringUtils.isEmpty(config.payDimField) || !props.containsKey(config.payDimField)) {
            throw new KDBizException(configErrMsg);
        }
        // Example: entryField true with entryKey "entry" selects entry.id and entry.<field>
        // filtered by entry.id in srcEntryIds; otherwise it selects id and the header field
        // filtered by srcBillIds.
        String prefix = config.entryField ? config.entryKey + "." : "";
        QFilter filter = new QFilter(prefix + "id", "in", config.entryField ? srcEntryIds : srcBillIds);
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(sourceBillType, prefix + "id," + prefix + config.payDimField, filter.toArray())) {
            // Ids with no matching source row get no key in the map.
            result.put(row.getLong(prefix + "id"), row.getLong(prefix + config.payDimField));
        }
        return result;
    }

    /** 单据ID → 单据头收付款维度ID，每个实体一次查询 */
    protected Map<Long, Long> batchQueryBillPayDimId(Map<String, Set<Long>> entityToBillIds, String payDimField) {
        Map<Long, Long> result = new HashMap<>();
        // One query runs per entity; an id repeated across entities keeps the value read last.
        entityToBillIds.forEach((entity, billIds) -> {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id," + payDimField, new QFilter("id", "in", billIds).toArray())) {
                result.put(row.getLong("id"), row.getLong(payDimField));
            }
        });
        return result;
    }

    protected String queryBillNo(String entity, long billId) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "billno", new QFilter("id", "=", billId).toArray());
        // Returns an empty string, not null, when no bill has this id.
        return row == null ? "" : row.getString("billno");
    }

    /** 分录标识 → 该实体在此收付款维度下按顺序配置的维度成员字段 */
    protected Map<String, LinkedHashSet<String>> getDimensionFields(String entity, long payDimId) {
        // Both conditions go into one query, so only member rows for this entity under this
        // dimension are read.
        QFilter filter = new QFilter("id", "=", payDimId).and("memberentry.entity", "=", entity);
        Map<String, LinkedHashSet<String>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(PAYDIM_ENTITY, "memberentry.entrykey,memberentry.field", filter.toArray())) {
            // Fields are grouped by entry key, and LinkedHashSet keeps row order so fields can be
            // paired by position.
            result.computeIfAbsent(row.getString("memberentry.entrykey"), k -> new LinkedHashSet<>()).add(row.getString("memberentry.field"));
        }
        return result;
    }

    /** 字段是否都在该分录上；同时填入字段 → 显示名称 */
    protected boolean checkFieldsExistOnEntity(String entity, String entryKey, LinkedHashSet<String> fields, Map<String, String> outFieldDesc) {
        DataEntityPropertyCollection props = properties(entity, entryKey);
        boolean allExist = props != null;
        // Every field is visited even after a missing one, so outFieldDesc gets a name for each
        // field that does exist.
        for (String field : fields) {
            IDataEntityProperty prop = props == null ? null : props.get(field);
            if (prop == null) {
                allExist = false;
            } else {
                outFieldDesc.put(field, prop.getDisplayName().getLocaleValue());
            }
        }
        return allExist;
    }

    /** 分录ID → (字段 → 值)，基础资料取其ID */
    protected void batchLoadCoreEntryFieldValues(String entity, String entryKey, Set<Long> entryIds, LinkedHashSet<String> fields,
            Map<Long, Map<String, Object>> out) {
        // Example: entryKey "entry" with fields a and b selects "entry.id,entry.a,entry.b".
        StringBuilder select = new StringBuilder(entryKey + ".id");
        fields.forEach(field -> select.append(',').append(entryKey).append('.').append(field));
        for (DynamicObject row : QueryServiceHelper.query(entity, select.toString(), new QFilter(entryKey + ".id", "in", entryIds).toArray())) {
            Map<String, Object> values = new HashMap<>(fields.size());
            // Values are read with the entry prefix but stored under the bare field key; an entry
            // id already in out is replaced.
            fields.forEach(field -> values.put(field, row.get(entryKey + "." + field)));
            out.put(row.getLong(entryKey + ".id"), values);
        }
    }

    /** 前 count 个字段逐一比较，返回第一个不一致的应付字段，都一致时为 null */
    protected String findMismatchedDimensionField(DynamicObject apEntry, String[] apFieldNames, String[] otherFieldNames,
            Map<String, Object> otherValues, int count) {
        // count must not exceed either array's length; the first differing pair decides the
        // result.
        for (int i = 0; i < count; i++) {
            if (!Objects.equals(normalize(apEntry.get(apFieldNames[i])), normalize(otherValues.get(otherFieldNames[i])))) {
                return apFieldNames[i];
            }
        }
        return null;
    }

    /** 基础资料取ID，数值按值比较，空值与0视为未填 */
    static Object normalize(Object value) {
        // Examples: 2.50 and 2.5 both become 2.5, 0 and 0.00 become null, "  " becomes null, and a
        // base data object becomes its primary key, which is then normalized like any number.
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v instanceof Number) {
            // Going through toString keeps a Double's printed value, so 0.1 stays 0.1 rather than
            // its binary expansion.
            BigDecimal number = new BigDecimal(v.toString());
            return number.signum() == 0 ? null : number.stripTrailingZeros();
        }
        return v == null || v.toString().trim().isEmpty() ? null : v;
    }

    /** 单据头（entryKey 为空）或分录的属性，没有该分录时为 null */
    private static DataEntityPropertyCollection properties(String entity, String entryKey) {
        DataEntityPropertyCollection props = MetadataServiceHelper.getDataEntityType(entity).getProperties();
        // A blank entry key means the header itself.
        if (StringUtils.isEmpty(entryKey)) {
            return props;
        }
        IDataEntityProperty entry = props.get(entryKey);
        // A key naming a property that is not an entry also gives null.
        return entry instanceof EntryProp ? ((EntryProp) entry)._collectionItemPropertyType.getProperties() : null;
    }
}
