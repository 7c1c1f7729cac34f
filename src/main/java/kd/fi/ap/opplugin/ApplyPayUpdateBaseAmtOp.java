/*
 * Recomputes base-currency amounts of payment-application bills at the end of the operation
 * transaction. It reloads the bills by id with only the base-amount selector fields, repairs them
 * through ApplyPayBillHelper with the flag set, and saves them.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.helper.ApplyPayBillHelper;

public class ApplyPayUpdateBaseAmtOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> updateBillIds = new ArrayList<>(8);
        for (DynamicObject bill : e.getDataEntities()) {
            updateBillIds.add(bill.getLong("id"));
        }
        // Reloads instead of using the operation's entities, so the repair works on freshly loaded
        // bills that carry just the selector fields.
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load("ap_payapply",
                String.join(",", ApplyPayBillHelper.getApplyPayBaseAmtSelector()), new QFilter[]{new QFilter("id", "in", updateBillIds)});
        ApplyPayBillHelper.repairPayApplyBaseAmt(dataEntities, true);
        SaveServiceHelper.save(dataEntities);
    }
}
