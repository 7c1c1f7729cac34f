/*
 * Base class for sub-validators that run inside another validator. execute receives the host
 * validator, and errors go through a handler the host sets beforehand.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.function.BiConsumer;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * [发票匹配]子校验器基类：由组合校验器调用 execute，错误交给调用方的校验器
 */
public abstract class InvoiceMatchBaseValidator {

    private BiConsumer<ExtendedDataEntity, String> errorHandler;

    /** 组合校验器在 execute 之前设置，接收本校验器的致命错误 */
    public void setErrorHandler(BiConsumer<ExtendedDataEntity, String> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public abstract void execute(AbstractValidator validator);

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String msg) {
        // Throws a NullPointerException if setErrorHandler was not called first.
        errorHandler.accept(dataEntity, msg);
    }
}
