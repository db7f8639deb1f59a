/*
 * Stand-in for the attendance base module's batch bill service: the bills with no error so far,
 * and the failed entry ids fed back to the caller of the operation (custom data "failDataIds").
 */
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;

public class BatchBillUnifyService {
    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    public List<ExtendedDataEntity> getSuccessDataEntities(ExtendedDataEntity[] dataEntities, List<ValidateResult> validateErrors) {
        List<ExtendedDataEntity> failed = ValidateResult.getFalseDataEntities(validateErrors);
        return Arrays.stream(dataEntities).filter(dataEntity -> !failed.contains(dataEntity)).collect(Collectors.toList());
    }

    public void addFeedbackCusOpData(ValidateResult validateResult, Set<Long> failDataIds) {
        validateResult.getCustomData().put("failDataIds", failDataIds);
    }
}
