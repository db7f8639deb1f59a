/*
 * Stand-in for the attendance base module's output of collected check errors onto a validator's
 * bills.
 */
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class BillValidateOutputInfoService {
    private final AbstractValidator validator;
    private final BiConsumer<ExtendedDataEntity, String> errorFn;
    private final BillValidationResult result;

    public BillValidateOutputInfoService(AbstractValidator validator, BiConsumer<ExtendedDataEntity, String> promptFn,
                                         BiConsumer<ExtendedDataEntity, String> errorFn, BillTypeEnum billType,
                                         BillValidationResult result) {
        this.validator = validator;
        this.errorFn = errorFn;
        this.result = result;
    }

    /** Hands each error that belongs to one of the validator's bills to the error function. */
    public void addErrorMessage() {
        for (BillValidationResult.Error error : result.getErrors()) {
            for (ExtendedDataEntity dataEntity : validator.getDataEntities()) {
                if (dataEntity.getDataEntity().getLong("id") == error.getBillId()) {
                    errorFn.accept(dataEntity, error.getMsg());
                }
            }
        }
    }

    /** All bills but the failed ones. */
    public static List<ExtendedDataEntity> getValidateSuccessData(ExtendedDataEntity[] all, List<ExtendedDataEntity> failed) {
        return Arrays.stream(all).filter(dataEntity -> !failed.contains(dataEntity)).collect(Collectors.toList());
    }
}
