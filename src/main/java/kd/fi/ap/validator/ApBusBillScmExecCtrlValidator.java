/*
 * Checks that every entry price on a temporary-estimate payable bill equals the price on its
 * upstream source entry. validate runs in three passes. First it collects source entry ids,
 * grouped by the bill's sourcebilltype. Then it queries each source entity once for price and
 * priceandtax, keyed by entry id. Finally it compares each row's unit price or tax-inclusive unit
 * price with the stored source value. The collecting and comparing passes use the same
 * busBillCheckMatchScm(bill, false) test, so every compared row had its source ids gathered.
 * preparePropertys names the bill fields these passes read.
 */
package kd.fi.ap.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.ApBusBillBusiness;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * @Description 校验暂估应付单单价/含税单价与上游入库单一致
 **/
public class ApBusBillScmExecCtrlValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(ApBusBillScmExecCtrlValidator.class);


    /**
     * sourcebilltype and e_srcentryid drive the source lookup, isincludetax, e_unitprice and
     * e_taxunitprice drive the comparison, and billno is used in the message. A field left out
     * here would not be loaded on the bill.
     */
    @Override
    public Set<String> preparePropertys() {
        return Sets.newHashSet("sourcebilltype",
                "billtype.number",
                "billtype.id",
                "isadjust",
                "isincludetax",
                "billno",
                "entry.e_unitprice",
                "entry.e_taxunitprice",
                "entry.e_srcentryid",
                "sourcebillid");
    }

    @Override
    public void validate() {
        //取源单数据
        Function<DynamicObject, Long> sourceEntryIdFunction = sourceRow -> Long.valueOf(sourceRow.getString("e_srcentryid"));
        Function<DynamicObject, String> sourceTypeFunction = sourceBill -> sourceBill.getString("sourcebilltype");
        //key:sourceBillType---value:sourceEntryId
        Map<String, Set<Long>> sourceDataMap = new HashMap<>();
        //源单单价、含税单价
        Map<String, Map<Long, BigDecimal>> sourcePriceMap = new HashMap<>();
        // Both price maps are keyed first by source bill type, then by source entry id, mirroring
        // sourceDataMap.
        Map<String, Map<Long, BigDecimal>> sourcePriceTaxMap = new HashMap<>();

        //遍历暂估应付单，构造查询源单数据对象
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            if (ApBusBillBusiness.busBillCheckMatchScm(bill, false)) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    Long sourceEntryId = sourceEntryIdFunction.apply(row);
                    // Grouping by source type allows one query per source entity. The set removes
                    // entry ids repeated across rows or bills.
                    sourceDataMap.computeIfAbsent(sourceTypeFunction.apply(bill), k -> new HashSet<>()).add(sourceEntryId);
                }
            }
        }

        sourceDataMap.entrySet().forEach(stringSetEntry -> {
            // The map key is used directly as the entity name to query. Only ids in the collected
            // set are fetched, and an id with no source row simply gets no price entry.
            DynamicObjectCollection sourceEntrys = QueryServiceHelper.query(stringSetEntry.getKey(),
                    "billentry.id,billentry.priceandtax,billentry.price",
                    new QFilter("billentry.id", "in", stringSetEntry.getValue()).toArray());

            for (DynamicObject sourceEntry : sourceEntrys) {
                Long entryId = (Long) sourceEntry.get("billentry.id");
                // Stores the given source field under type, then entry id. The same row fills both
                // maps, so the two maps always hold the same keys.
                BiConsumer<Map<String, Map<Long, BigDecimal>>, String> populateMap = (map, field) -> {
                    map.computeIfAbsent(stringSetEntry.getKey(), k -> new HashMap<>())
                            .put(entryId, sourceEntry.getBigDecimal(field));
                };

                populateMap.accept(sourcePriceMap, "billentry.price");
                populateMap.accept(sourcePriceTaxMap, "billentry.priceandtax");
            }
        });

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (ApBusBillBusiness.busBillCheckMatchScm(bill, false)) {
                boolean isincludetax = bill.getBoolean("isincludetax");
                // Chooses the pairing. When isincludetax is true, e_taxunitprice is compared with
                // billentry.priceandtax. Otherwise, e_unitprice is compared with billentry.price.
                String priceField = isincludetax ? "e_taxunitprice" : "e_unitprice";
                Map<String, Map<Long, BigDecimal>> sourceCompareMap = isincludetax ? sourcePriceTaxMap : sourcePriceMap;

                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject row = entry.get(i);
                    Long sourceEntryId = sourceEntryIdFunction.apply(row);
                    String sourceType = sourceTypeFunction.apply(bill);
                    BigDecimal comparePrice = row.getBigDecimal(priceField);
                    BigDecimal sourcePrice = sourceCompareMap.getOrDefault(sourceType, new HashMap<>()).get(sourceEntryId);
                    // A row fails when exactly one side is null, or when both exist and compareTo
                    // is nonzero. Two nulls pass. compareTo ignores scale, so 10.50 and 10.5
                    // match, but 10.50 and 10.51 fail.
                    if ((comparePrice == null && sourcePrice != null) ||
                            comparePrice != null && sourcePrice == null ||
                            (comparePrice != null && sourcePrice != null && comparePrice.compareTo(sourcePrice) != 0)) {

                        logger.error("comparePrice:{},sourcePrice:{},sourceEntryId:{}",
                                comparePrice,
                                sourcePrice,
                                sourceEntryId);
                        // The row number is i + 1, the row's 1-based position in the entry
                        // collection. Each mismatching row adds its own message, so one bill can
                        // report several rows.
                        String errorMsg = String.format(ResManager.loadKDString("单据编号%1$s第%2$s行：单价/含税单价必须与上游入库单一致，请检查。",
                                "ApBusBillScmExecCtrlValidator_0", "fi-ap-opplugin"),
                                bill.getString("billno"),
                                i + 1
                                );
                        logger.error(errorMsg);
                        addMessage(dataEntity, errorMsg);
                    }
                }
            }
        }
    }
}
