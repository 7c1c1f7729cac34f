/*
 * Checks that the settlement currency of each match record's received invoices agrees with the
 * currency of every matched object row, in the direction set by the record's diff-currency flag.
 * It reloads the match relation to learn which matched-object entries exist, and reads the invoice
 * currency from ap_invoice. It then walks each suffixed match-object entry collection on the
 * record and raises one fatal error per row that breaks the rule. A record passes without any
 * message if it has no relation, no relation entries, no invoice rows, no queried invoice or no
 * currency.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;

/**
 * 异币种校验器
 * 校验：收票单结算币与匹配对象结算币是否一致。关闭异币种匹配：不一致，提示；打开异币种匹配：一致，提示
 */
public class DiffCurrencyValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            // 是否异币种匹配
            boolean isDiffMatch = matchRecord.getBoolean("isdiffmatch");
            // 发票匹配关系
            DynamicObject matchRelationRef = matchRecord.getDynamicObject("matchrelation");
            // A record with no relation gives nothing to compare against, so it passes rather than
            // failing.
            if (matchRelationRef == null) {
                continue;
            }
            DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(matchRelationRef.getLong("id"));
            if (matchRelation == null) {
                continue;
            }
            // 发票匹配关系单据体
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            if (matchRelationObjects == null || matchRelationObjects.isEmpty()) {
                continue;
            }
            // 收票单
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            if (invEntry == null || invEntry.isEmpty()) {
                continue;
            }
            Set<Long> invoiceIds = new HashSet<>(2);
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("id_i"));
            }
            // All invoice ids on the record are queried in one call, and only id and currency are
            // fetched because the check concerns currency alone.
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,currency.id", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            if (invoices == null || invoices.isEmpty()) {
                continue;
            }
            // The currency of the first returned invoice stands for the invoice side of the whole
            // record. A zero id means no currency is set, so the record is skipped.
            long invCurrencyId = invoices.get(0).getLong("currency.id");
            if (invCurrencyId == 0) {
                continue;
            }
            // 发票匹配记录单据体
            for (int i = 1; i < matchRelationObjects.size(); i++) {
                String suffix = getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                // A missing collection for one suffix is skipped, so the remaining collections are
                // still checked.
                if (matchObjectEntry == null) {
                    continue;
                }
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    DynamicObject matchObjectCurrency = matchObjectRow.getDynamicObject("currency_" + suffix);
                    if (matchObjectCurrency == null) {
                        continue;
                    }
                    long matchObjectCurrencyId = matchObjectCurrency.getLong("id");
                    // With the flag on, equal currencies are the error; with it off, differing
                    // currencies are. Example: invoice currency 1, row currency 2 and flag off
                    // gives the _20 message, while the same ids with the flag on pass. Each
                    // offending row adds its own message.
                    if (isDiffMatch) {
                        if (invCurrencyId == matchObjectCurrencyId) {
                            // The object name comes from relation entry i, the same index that
                            // chose the suffix, so the message names the object type of this
                            // collection.
                            String objectName = (matchRelationObjects.get(i)).getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单与“%1$s”（编号：%2$s）结算币一致，不支持异币种匹配，请关闭“异币种匹配”或重新选单后重试。", "InvoiceMatchCommonValidator_19", "fi-ap-opplugin", new Object[0]), objectName, billNo));
                        }
                    } else {
                        if (invCurrencyId != matchObjectCurrencyId) {
                            String objectName = (matchRelationObjects.get(i)).getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单与%1$s（编号：%2$s）结算币不一致，不支持同币种匹配，请打开“异币种匹配”或重新选单后重试。", "InvoiceMatchCommonValidator_20", "fi-ap-opplugin", new Object[0]), objectName, billNo));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for any index outside 1 to 5.
     */
    private String getSuffix(int i) {
        return getSuffixMap().get(i);
    }

    /**
     * Maps a relation entry index to its field-name suffix letter; a new map is built on every
     * call.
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
