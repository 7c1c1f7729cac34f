// Stand-in for the business platform (not the platform's code): the operation engine. It runs one
// entity's operation with its plug-ins and validators in the platform's order, writes the
// remaining entities into the stand-in's store and rolls the store back when the transaction fails
// (then each plug-in's rollbackOperation runs).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

public class OperationEngine {
    /** The bill status each operation writes. */
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "B");
    /** Plug-in and validator class names bound to "entity/operation". */
    private static final Map<String, List<String>[]> BINDINGS = new HashMap<>();
    /** What runs when the current transaction ends, committed or rolled back (locks held until then). */
    private static final ThreadLocal<List<Runnable>> TX_END = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<int[]> TX_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static void onTransactionEnd(Runnable action) {
        TX_END.get().add(action);
    }

    private static void endTransaction() {
        List<Runnable> actions = new ArrayList<>(TX_END.get());
        TX_END.get().clear();
        actions.forEach(Runnable::run);
    }

    /** Binds plug-in and validator classes (fully qualified names) to an entity's operation. */
    @SuppressWarnings("unchecked")
    public static void bind(String entity, String operateKey, List<String> plugins, List<String> validators) {
        BINDINGS.put(entity + "/" + operateKey, new List[] {plugins, validators});
    }

    public static void clearBindings() {
        BINDINGS.clear();
    }

    /** Runs an operation on stored records with the classes bound to it (nothing bound: only the write). */
    public static OperationResult execute(String entity, String operateKey, Object[] pks, OperateOption option) {
        List<String>[] bound = BINDINGS.getOrDefault(entity + "/" + operateKey, new List[] {List.of(), List.of()});
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        bound[0].forEach(c -> plugins.add(instance(c)));
        bound[1].forEach(c -> validators.add(instance(c)));
        DynamicObject[] entities = DataStore.get().load(entity, new QFilter("id", "in", pks).toArray());
        return execute(entity, operateKey, entities, option == null ? OperateOption.create() : option, plugins, validators);
    }

    @SuppressWarnings("unchecked")
    private static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /** Runs an operation on the given entities with the given plug-ins and validators. */
    public static OperationResult execute(String entity, String operateKey, DynamicObject[] entities, OperateOption option,
            List<AbstractOperationServicePlugIn> plugins, List<AbstractValidator> validators) {
        MainEntityType type = DataStore.get().type(entity);
        OperationResult result = new OperationResult();
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.setContext(type, operateKey, option, result);
                p.initialize(new InitOperationArgs());
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            add.getValidators().addAll(validators);
            plugins.forEach(p -> p.onAddValidators(add));
            entities = validate(entity, operateKey, entities, option, add.getValidators(), result);
        } catch (RuntimeException ex) {
            return fail(result, ex);
        }
        if (entities.length == 0) {
            return result;
        }
        Object snapshot = DataStore.get().snapshot();
        TX_DEPTH.get()[0]++;
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(entities);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(before.getDataEntities());
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            entities = begin.getDataEntities();
            String status = STATUS.get(operateKey);
            for (DynamicObject obj : entities) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
            }
            DataStore.get().save(entities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(entities);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException ex) {
            DataStore.get().restore(snapshot);
            plugins.forEach(p -> p.rollbackOperation(new RollbackOperationArgs()));
            return fail(result, ex);
        } finally {
            if (--TX_DEPTH.get()[0] == 0) {
                endTransaction();
            }
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(entities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException ex) {
            return fail(result, ex);
        }
        for (DynamicObject obj : entities) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    /** Runs every validator on the entities; those with a message drop out. */
    private static DynamicObject[] validate(String entity, String operateKey, DynamicObject[] entities, OperateOption option,
            List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i]);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.setDataEntities(extended);
            v.setOperateKey(operateKey);
            v.setOption(option);
            if (v.getEntityKey() == null) {
                v.setEntityKey(entity);
            }
            v.validate();
            for (OperateErrorInfo info : v.getErrors()) {
                result.addErrorInfo(info);
                failed.add(info.getPkValue());
            }
        }
        if (failed.isEmpty()) {
            return entities;
        }
        result.setSuccess(false);
        List<DynamicObject> remaining = new ArrayList<>();
        for (DynamicObject obj : entities) {
            if (!failed.contains(obj.getPkValue())) {
                remaining.add(obj);
            }
        }
        return remaining.toArray(new DynamicObject[0]);
    }

    private static OperationResult fail(OperationResult result, RuntimeException ex) {
        result.setSuccess(false);
        result.setMessage(ex.getMessage());
        result.addErrorInfo(new OperateErrorInfo(null, null, ex.getMessage(), ErrorLevel.FatalError.name()));
        return result;
    }
}
