/*
 * At the end of whatever operation it is bound to, this calls
 * ApAPIPushECService.purInvoicePushApEntry with a fixed request built in code. The request holds
 * one source-entry push with preset target field values and one invoice entry row. The operation's
 * own data entities do not affect the call.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.mservice.kdtx.ec.ApAPIPushECService;

public class InvoiceTestOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        e.getDataEntities();
        List<Map<String, Object>> params = new ArrayList<>();
        Map<String, Object> pushParam = new HashMap<>();
        // The source entry and bill ids are literal constants, so every run pushes the same source
        // rows.
        pushParam.put("sourBillEntryId", 2363319105110541312L);
        pushParam.put("sourBillId", 2363319105110418432L);

        Map<String, Object> tarFieldValueMap = new HashMap<>();
        tarFieldValueMap.put("quantity", new BigDecimal("1.0000000000"));
        tarFieldValueMap.put("e_amount", new BigDecimal("26.5500000000"));
        tarFieldValueMap.put("price", new BigDecimal("26.5487"));
        tarFieldValueMap.put("e_pricetaxtotal", new BigDecimal("30.0000000000"));
        tarFieldValueMap.put("pricetax", new BigDecimal("30.0000000000"));

        pushParam.put("tarFieldValueMap", tarFieldValueMap);
        params.add(pushParam);

        List<Map<String, Object>> tarInvEntrys = new ArrayList<>();
        Map<String, Object> invParams = new HashMap<>();

        // The invoice entry row carries a fixed i_serialno and the source type "invcloud".
        invParams.put("i_serialno", "8cf48848311a4f99a3bad1b67ebe23230");
        invParams.put("i_srctype", "invcloud");
        tarInvEntrys.add(invParams);

        ApAPIPushECService service = new ApAPIPushECService();
        // Passes the source entity "im_purinbill", its entry "billentry", both parameter lists and
        // a fixed id string. Because this runs in endOperationTransaction, any exception it throws
        // ends this operation.
        service.purInvoicePushApEntry("im_purinbill", "billentry", params, tarInvEntrys, "562850542418677760");


    }
}
