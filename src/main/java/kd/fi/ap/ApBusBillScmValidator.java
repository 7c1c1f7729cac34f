/*
 * Blocks submission of bills whose bookdate differs from the bookdate of their source bill, but
 * only for bills that pass ApBusBillBusiness.busBillCheckMatchScm. It works in two passes over the
 * same data entities. The first pass gathers the source bill ids, grouped by source bill type, and
 * loads each type's id and bookdate in one query per type. The second pass compares each bill's
 * date with its source's date and adds an error to any bill that does not match.
 */
package kd.fi.ap;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.ApBusBillBusiness;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 应付业务单据plugin
 *
 */
public  class ApBusBillScmValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(ApBusBillScmValidator.class);
    @Override
    public void validate() {

        // Skips every check when both CtBotpHelper conditions hold, so no bill gets an error.
        if (CtBotpHelper.isCt() && CtBotpHelper.isGroupTenant()) {
            return;
        }
        // The source id is stored as a string and parsed here, so the same Long key is built when
        // the map is filled and when it is looked up.
        Function<DynamicObject, Long> sourceIdFunction = dynamicObject -> Long.valueOf(dynamicObject.getString("sourcebillid"));
        Function<DynamicObject, String> sourceTypeFunction = dynamicObject -> dynamicObject.getString("sourcebilltype");

        Map<String, Set<Long>> sourceDataMap = new HashMap<>();
        Map<String, Map<Long, Date>> sourceDataDateMap = new HashMap<>();
        // A set per source type removes duplicate ids, so several bills that share one source bill
        // cause only one load of it.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if(ApBusBillBusiness.busBillCheckMatchScm(bill,false)){
                Long sourcebillid = sourceIdFunction.apply(bill);
                sourceDataMap.computeIfAbsent(sourceTypeFunction.apply(bill), k -> new HashSet<>())
                        .add(sourcebillid);
            }
        }

        sourceDataMap.entrySet().forEach(stringSetEntry -> {
            // Loads only id and bookdate, one query per source bill type, rather than one query
            // per bill.
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(stringSetEntry.getKey(), "id,bookdate", new QFilter("id", "in", stringSetEntry.getValue()).toArray());
            for(DynamicObject sourceBill : sourceBills){
                sourceDataDateMap.computeIfAbsent(stringSetEntry.getKey(), k -> new HashMap<>())
                        .put((Long) sourceBill.getPkValue(), sourceBill.getDate("bookdate"));
            }
        });


        // Uses the same predicate as the first pass, so every bill compared here had its source id
        // added to the query.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if(ApBusBillBusiness.busBillCheckMatchScm(bill,false)){
                Long sourceId = sourceIdFunction.apply(bill);
                String sourceType = sourceTypeFunction.apply(bill);
                Date date = bill.getDate("bookdate");
                Date sourceDate = sourceDataDateMap.getOrDefault(sourceType, new HashMap<>()).get(sourceId);
                // A bill fails when exactly one of the two dates is null, or when both are present
                // and compareTo is non-zero, which is a millisecond comparison. Two null dates
                // pass.
                if(date == null && sourceDate != null || date != null && sourceDate == null || (date != null && sourceDate != null && date.compareTo(sourceDate) != 0)){
                    String errorMsg = ResManager.loadKDString("来源于采购入库/委外采购入库的暂估应付记账日期与上游单据不一致，不允许提交。", "ApBusBillScmValidator_0", "fi-ap-opplugin");
                    logger.error("sourceId:{},date:{},sourceDate:{}",sourceId, date, sourceDate);
                    logger.error(errorMsg);
                    this.addErrorMessage(data, errorMsg);
                }

            }

        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Declares the fields loaded on the validated bills: the source id, type and bookdate read
        // above, plus the billtype id and number.
        return Sets.newHashSet("sourcebillid", "sourcebilltype", "billtype.id",
                "billtype.number", "bookdate");
    }
}
