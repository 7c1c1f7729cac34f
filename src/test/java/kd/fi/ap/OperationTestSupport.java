/*
 * Test helper that fills the DataStore from JSON, drives OperationEngine.execute over every bill
 * of an entity, and turns the result into comparable text. Each test calls data first, because run
 * loads all ids of the entity from the store. data also clears the engine bindings, so bindings
 * made with OperationEngine.bind in an earlier test do not carry over.
 */
package kd.fi.ap;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.OperationEngine;

/** Runs operations through the platform stand-in's engine on data given as JSON. */
public final class OperationTestSupport {
    private OperationTestSupport() {
    }

    /** Empties the store and fills it from the JSON (the data file format of README.md). */
    public static void data(String json) {
        DataStore.get().reset();
        OperationEngine.clearBindings();
        DataStore.get().loadJson(json);
    }

    public static OperationResult run(String entity, String operation, OperateOption option, List<AbstractOperationServicePlugIn> plugins,
            AbstractValidator... validators) {
        // Loads every record of the entity with only the id selected and no filter, so the
        // operation runs on all bills in the store; a null option becomes an empty OperateOption.
        return OperationEngine.execute(entity, operation, BusinessDataServiceHelper.load(entity, "id", null),
                option == null ? OperateOption.create() : option, plugins, Arrays.asList(validators));
    }

    public static OperationResult validate(String entity, String operation, AbstractValidator... validators) {
        // Uses a default option and no plugins, for checks that only the given validators should
        // decide.
        return run(entity, operation, null, List.of(), validators);
    }

    /** The result's messages as "billno: message" lines. */
    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(OperationTestSupport::line).collect(Collectors.toList());
    }

    private static String line(OperateErrorInfo info) {
        // Falls back to the primary key when the info has no title; with neither, String.valueOf
        // gives "null", which is why the lock and payment control messages in the tests start with
        // "null: ".
        return (info.getTitle() == null ? String.valueOf(info.getPkValue()) : info.getTitle()) + ": " + info.getMessage();
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Reads the arguments as name/value pairs: option("selectrows", "[11,12]") sets one
        // variable, and an odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }
}
