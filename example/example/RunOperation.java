// The example: does the platform's part for one operation. It loads a data file into the
// stand-in's store, runs one operation of one entity with the plug-ins and validators named on the
// command line, and prints the operation result and the records the operation changed.
//
// Usage: RunOperation <data.json> <entity> <operation> [pks=1,2] [plugin=<class>]... [validator=<class>]... [check=<check>]... [set=<pk>.<field>=<value>]... [<option>=<value>]...
// check= adds a CheckPlugIn that calls that check in the transaction; set=<pk>.<field>=<value> or
// set=<pk>.<entry>.<row>.<field>=<value> changes a loaded bill first, as a user's edit on the form
// (the value read as the data file reads it). validator=<class>:<text> or plugin=<class>:<text>
// creates a class that takes one text, such as FinApBillLockSettleCheckValidatorFromEntry:entry.
// With "checkitem" in place of the entity it runs a period-close check item instead (see RunCheckItem).
// A class may be named without its package when it lies in kd.fi.ap.opplugin, kd.fi.ap.validator,
// kd.fi.ap or kd.fi.arapcommon.validator.
package example;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.OperationEngine;

public class RunOperation {
    private static final String[] PACKAGES = {"", "kd.fi.ap.opplugin.", "kd.fi.ap.validator.", "kd.fi.ap.", "kd.fi.arapcommon.validator."};

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: RunOperation <data.json> <entity> <operation> [pks=1,2] [plugin=<class>]... [validator=<class>]... [check=<check>]... [set=<pk>.<field>=<value>]... [<option>=<value>]...");
            return;
        }
        if ("checkitem".equals(args[1])) {
            RunCheckItem.main(args);
            return;
        }
        DataStore store = DataStore.get();
        store.loadFile(Paths.get(args[0]));
        String entity = args[1];
        String operation = args[2];
        List<Object> pks = new ArrayList<>();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        OperateOption option = OperateOption.create();
        List<String> edits = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq);
            String value = args[i].substring(eq + 1);
            if ("pks".equals(name)) {
                for (String pk : value.split(",")) {
                    pks.add(Long.valueOf(pk.trim()));
                }
            } else if ("plugin".equals(name)) {
                plugins.add((AbstractOperationServicePlugIn) create(value));
            } else if ("set".equals(name)) {
                edits.add(value);
            } else if ("check".equals(name)) {
                plugins.add(new CheckPlugIn(value));
            } else if ("validator".equals(name)) {
                validators.add((AbstractValidator) create(value));
            } else {
                option.setVariableValue(name, value);
            }
        }
        DynamicObject[] entities = pks.isEmpty() ? BusinessDataServiceHelper.load(entity, "id", null)
                : BusinessDataServiceHelper.load(pks.toArray(), entity, "id");
        edits.forEach(edit -> edit(entities, edit));
        Object before = store.snapshot();
        OperationResult result = OperationEngine.execute(entity, operation, entities, option, plugins, validators);
        System.out.println(print(entity, operation, result, before));
    }

    /** One set= edit: the value is converted as the data file's values are (ids, amounts, true/false, dates, texts). */
    private static void edit(DynamicObject[] entities, String edit) {
        String[] path = edit.substring(0, edit.indexOf('=')).split("\\.");
        Object value = DataStore.plain(edit.substring(edit.indexOf('=') + 1));
        for (DynamicObject obj : entities) {
            if (String.valueOf(obj.getPkValue()).equals(path[0])) {
                DynamicObject target = path.length > 2 ? obj.getDynamicObjectCollection(path[1]).get(Integer.parseInt(path[2]) - 1) : obj;
                target.set(path[path.length - 1], value);
            }
        }
    }

    /** A class by name; "<class>:<text>" passes the text to its one-text constructor (such as an entry key). */
    static Object create(String name) throws ReflectiveOperationException {
        String[] parts = name.split(":", 2);
        String className = parts[0];
        for (String pkg : PACKAGES) {
            try {
                Class<?> type = Class.forName(pkg + className);
                return parts.length > 1 ? type.getDeclaredConstructor(String.class).newInstance(parts[1]) : type.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(className);
    }

    /** The result's success and messages, then every record added, changed or deleted since the snapshot. */
    public static String print(String entity, String operation, OperationResult result, Object before) {
        StringBuilder out = new StringBuilder();
        out.append("operation ").append(operation).append(" of ").append(entity).append(": success=").append(result.isSuccess()).append('\n');
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("  message ").append(info).append('\n');
        }
        out.append("changed records:\n");
        Map<String, Map<Object, Map<String, Object>>> old = DataStore.recordsOf(before);
        Map<String, Map<Object, Map<String, Object>>> now = DataStore.recordsOf(DataStore.get().snapshot());
        now.forEach((name, records) -> records.forEach((id, rec) -> {
            Map<String, Object> was = old.getOrDefault(name, Map.of()).get(id);
            if (!Objects.equals(was, rec)) {
                out.append("  ").append(was == null ? "added " : "changed ").append(name).append(' ').append(id).append(": ")
                        .append(JSON.toJSONStringWithDateFormat(rec, "yyyy-MM-dd")).append('\n');
            }
        }));
        old.forEach((name, records) -> records.keySet().forEach(id -> {
            if (!now.getOrDefault(name, Map.of()).containsKey(id)) {
                out.append("  deleted ").append(name).append(' ').append(id).append('\n');
            }
        }));
        return out.toString();
    }
}
