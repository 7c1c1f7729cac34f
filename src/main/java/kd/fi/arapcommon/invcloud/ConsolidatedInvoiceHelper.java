package kd.fi.arapcommon.invcloud;

import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 发票云合并开票（归集）
 */
public class ConsolidatedInvoiceHelper {
    /** 发票云标准配置 consolidatedinvoice 为 true 时启用 */
    public static boolean isConsolidatedInvoice() {
        return "true".equals(ErStdConfig.get("consolidatedinvoice"));
    }
}
