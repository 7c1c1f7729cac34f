/*
 * Decides whether an estimated payable bill traces back to a purchase-in or outsourced purchase-in
 * bill. The header must name one of those types and have a nonzero source id, and every detail row
 * must carry a source entry id.
 */
package kd.fi.ap.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 暂估应付单（ap_busbill）业务判断
 */
public class ApBusBillBusiness {
    /** 采购入库单、委外采购入库单 */
    private static final Set<String> SCM_SOURCE_TYPES = Set.of("im_purinbill", "im_ospurinbill");

    /**
     * 暂估是否来源于采购入库/委外采购入库：源单及每行源单分录均已记录；includeAdjust 为 false 时调整单不算
     */
    public static boolean busBillCheckMatchScm(DynamicObject busBill, boolean includeAdjust) {
        if (!includeAdjust && busBill.getBoolean("isadjust")) {
            return false;
        }
        if (!SCM_SOURCE_TYPES.contains(busBill.getString("sourcebilltype")) || busBill.getLong("sourcebillid") == 0L) {
            return false;
        }
        for (DynamicObject row : busBill.getDynamicObjectCollection("entry")) {
            // One row without a source entry fails the whole bill, while an empty entry collection
            // passes.
            if (row.getLong("e_srcentryid") == 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同上，调整单也按其来源判断：来源于采购入库/委外采购入库的调整单同样算
     */
    public static boolean busBillCheckMatchScmOrAjdustOrientMatch(DynamicObject busBill) {
        return busBillCheckMatchScm(busBill, true);
    }
}
