/*
 * Stand-in for the host platform's result of one validator: its messages, and data it feeds back
 * to the caller of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** The bills with an error (Error or FatalError) in those results, each once. */
    public static List<ExtendedDataEntity> getFalseDataEntities(List<ValidateResult> results) {
        return results.stream().flatMap(result -> result.getAllErrorInfo().stream())
                .filter(info -> info.getLevel().stopsBill())
                .map(OperateErrorInfo::getDataEntity).distinct().collect(Collectors.toList());
    }
}
