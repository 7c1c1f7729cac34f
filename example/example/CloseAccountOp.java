// The close-account operation's part for a run of the example: it adds CloseAccountValidator with
// the close date given as the option variable "closedate" (yyyy-MM-dd).
package example;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.stub.DataStore;
import kd.fi.ap.validator.CloseAccountValidator;

public class CloseAccountOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        CloseAccountValidator validator = new CloseAccountValidator();
        validator.setCloseDate(DataStore.parseDate(getOption().getVariableValue("closedate")));
        e.addValidator(validator);
    }
}
