/*
 * Finds which entry of a counterpart bill takes part in matching, from a fixed table keyed by
 * entity.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.util.Map;

/**
 * 发票匹配工具
 */
public class InvoiceMatchHelper {
    /** 对方单据中参与匹配的分录标识（未列出的单据为 entry） */
    private static final Map<String, String> ENTRY_NAMES = Map.of(
            "im_purinbill", "billentry",
            "im_ospurinbill", "billentry",
            "ap_finapbill", "detailentry");

    /** 匹配对象（对方单据）参与匹配的分录标识 */
    public static String getMatchObjectEntryName(String matchObjectEntityKey) {
        // Any entity key outside the table gets entry.
        return ENTRY_NAMES.getOrDefault(matchObjectEntityKey, "entry");
    }
}
