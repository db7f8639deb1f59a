/*
 * Stand-in for the host platform's operation engine. It runs the plugins bound to an operation of a
 * form in the host's order, on bills held in memory (no database: the bills are changed in place).
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String formId, DynamicObject[] bills, OperateOption option) {
        MainEntityType entityType = MainEntityType.load(formId);
        if (entityType == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : entityType.getOperationPlugins(opKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                plugin.initialize(entityType, option, opKey);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            // Plugins may add field keys here, but this stub never reads them, because the bills
            // are already in memory; the host uses these keys to load the listed fields before the
            // operation runs.
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validatorArgs);
        }

        ExtendedDataEntity[] wrapped = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        ValidateContext context = new ValidateContext();
        List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority));
        for (AbstractValidator validator : validators) {
            // This stub passes the operation key as the operation name as well; the host passes
            // the operation's display name.
            validator.prepare(formId, opKey, opKey, option, wrapped, context);
            validator.initialize();
            validator.validate();
        }

        OperationResult result = new OperationResult();
        for (ValidateResult validateResult : context.getValidateResults().getValidateErrors()) {
            result.getAllErrorInfo().addAll(validateResult.getAllErrorInfo());
            result.getCustomData().putAll(validateResult.getCustomData());
        }
        List<ExtendedDataEntity> failed = ValidateResult.getFalseDataEntities(context.getValidateResults().getValidateErrors());
        DynamicObject[] left = Arrays.stream(wrapped).filter(e -> !failed.contains(e))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (left.length == 0) {
            return result;
        }

        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, left));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(opKey, left);
            plugin.beginOperationTransaction(beginArgs);
            if (beginArgs.isCancelOperation()) {
                result.setCancelOperation(true);
                return result;
            }
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(new EndOperationTransactionArgs(opKey, left));
        }
        Arrays.stream(left).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
        result.setSuccess(failed.isEmpty());
        return result;
    }
}
