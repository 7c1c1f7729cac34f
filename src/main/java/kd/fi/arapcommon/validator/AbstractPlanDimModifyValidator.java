/*
 * Blocks saving an already stored bill when a field used as a split dimension by any enabled plan
 * split scheme has changed. The schemes checked are the receivable or the payable ones, as isAr
 * chooses. validate reads the dimension keys once and drops the subclass's exclusions. It then
 * loads the stored copies of all bills under check in one query and compares each key either as a
 * header field or row by row on the entry named by getMatEntryKey. Values are compared through
 * BaseRecPayDimValidator.normalize, so a base data object and its id, 0 and null, or 1.0 and 1
 * count as equal.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划拆分维度修改校验：已保存的单据，修改了启用的收/付款计划拆分方案（arap_plansplitscheme）中的拆分维度字段时不允许保存
 */
public abstract class AbstractPlanDimModifyValidator extends AbstractValidator {
    public static final String SCHEME_ENTITY = "arap_plansplitscheme";

    protected abstract String getEntityName();

    protected abstract String getMatEntryKey();

    protected abstract boolean isAr();

    /**
     * Subclasses override this to skip scheme fields they do not want checked; by default none are
     * excluded.
     */
    protected Set<String> getExtraExcludeFields() {
        return new LinkedHashSet<>();
    }

    protected abstract String buildErrorMsg(String fieldDisplayName);

    @Override
    public void validate() {
        // 拆分维度字段（单据头字段或明细分录字段）
        QFilter filter = new QFilter("isar", "=", isAr()).and("enable", "=", Boolean.TRUE);
        Set<String> dimFields = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(SCHEME_ENTITY, "dimentry.field", filter.toArray())) {
            dimFields.add(row.getString("dimentry.field"));
        }
        dimFields.removeAll(getExtraExcludeFields());
        // With no scheme field left there is nothing to compare, and no stored bill is loaded.
        if (dimFields.isEmpty()) {
            return;
        }
        DataEntityPropertyCollection headProps = MetadataServiceHelper.getDataEntityType(getEntityName()).getProperties();
        IDataEntityProperty entryProp = headProps.get(getMatEntryKey());
        // entryProps stays null when the key is not an entry of the bill type, and entry-level
        // keys are then skipped.
        DataEntityPropertyCollection entryProps = entryProp instanceof EntryProp
                ? ((EntryProp) entryProp)._collectionItemPropertyType.getProperties() : null;
        // 库中单据
        List<Object> pks = new ArrayList<>();
        for (ExtendedDataEntity data : getDataEntities()) {
            pks.add(data.getDataEntity().getPkValue());
        }
        Map<Object, DynamicObject> dbBills = new HashMap<>();
        for (DynamicObject dbBill : BusinessDataServiceHelper.load(getEntityName(), "id", new QFilter("id", "in", pks).toArray())) {
            dbBills.put(dbBill.getPkValue(), dbBill);
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject dbBill = dbBills.get(bill.getPkValue());
            // A bill with no stored copy is new and is not checked.
            if (dbBill == null) {
                continue;
            }
            for (String field : dimFields) {
                IDataEntityProperty prop = headProps.get(field);
                boolean changed;
                // The header is looked up first; a key that names an entry itself is not compared
                // as a header field.
                if (prop != null && !(prop instanceof EntryProp)) {
                    changed = !same(bill.get(field), dbBill.get(field));
                } else if (entryProps != null && (prop = entryProps.get(field)) != null) {
                    changed = entryChanged(bill.getDynamicObjectCollection(getMatEntryKey()),
                            dbBill.getDynamicObjectCollection(getMatEntryKey()), field);
                } else {
                    // Keys found on neither the header nor the entry are ignored.
                    continue;
                }
                if (changed) {
                    // Each changed field adds its own message, so one bill can get several.
                    addErrorMessage(data, buildErrorMsg(prop.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /** 库中已有的分录行（按行ID）字段值是否被修改 */
    private static boolean entryChanged(DynamicObjectCollection rows, DynamicObjectCollection dbRows, String field) {
        Map<Object, DynamicObject> dbRowMap = new HashMap<>();
        dbRows.forEach(dbRow -> dbRowMap.put(dbRow.getPkValue(), dbRow));
        for (DynamicObject row : rows) {
            // Rows are matched by primary key; rows added or removed since saving do not count as
            // changes, only differing values in rows present on both sides.
            DynamicObject dbRow = dbRowMap.get(row.getPkValue());
            if (dbRow != null && !same(row.get(field), dbRow.get(field))) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object value, Object dbValue) {
        return Objects.equals(BaseRecPayDimValidator.normalize(value), BaseRecPayDimValidator.normalize(dbValue));
    }
}
