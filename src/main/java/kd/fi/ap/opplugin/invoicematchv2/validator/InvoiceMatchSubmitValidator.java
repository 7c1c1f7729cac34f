/*
 * Runs three sub-validators in a fixed order on the same data, each reporting its errors as fatal
 * errors of this validator.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.DiffCurrencyValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceEnableValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchBaseValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.MatchObjectValidator;

/**
 * [发票匹配]提交校验：依次执行发票可用、匹配对象、异币种校验，其错误作为本校验器的致命错误
 */
public class InvoiceMatchSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // With no data entities, no sub-validator is created or run.
        if (getDataEntities().length == 0) {
            return;
        }
        InvoiceMatchBaseValidator[] validators = {new InvoiceEnableValidator(), new MatchObjectValidator(), new DiffCurrencyValidator()};
        for (InvoiceMatchBaseValidator validator : validators) {
            // The handler must be set before execute, because the base class sends every error to
            // it.
            validator.setErrorHandler(this::addFatalErrorMessage);
            validator.execute(this);
        }
    }
}
