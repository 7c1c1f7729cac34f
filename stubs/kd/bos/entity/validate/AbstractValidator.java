// Stand-in for the business platform (not the platform's code): the base of validators. The
// operation engine hands in the data entities, operation key and option, runs validate() and reads
// the messages; every message blocks its entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private String entityKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /** The field keys this validator needs loaded on the bills. */
    public Set<String> preparePropertys() {
        return Collections.emptySet();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, level.name()));
    }

    /** The messages validate() gave. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
