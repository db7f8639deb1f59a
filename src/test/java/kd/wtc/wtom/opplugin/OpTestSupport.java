/*
 * Lets tests run operations through OperationServiceHelper.executeOperate on bills built in
 * memory. It also gives builders for base data references and attendance files, times offset in
 * hours from a fixed base, and a filter of result messages by error level.
 */
package kd.wtc.wtom.opplugin;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs operations as the host does, on bills built in memory. */
public final class OpTestSupport {
    public static final long HOUR = 3600_000L;
    /** 2026-03-02 08:00 UTC. */
    public static final long BASE = 1772438400000L;

    private OpTestSupport() {
    }

    public static OperationResult run(String opKey, String formId, OperateOption option, DynamicObject... bills) {
        // A null option runs with an empty one.
        return OperationServiceHelper.executeOperate(opKey, formId, bills, option == null ? OperateOption.create() : option);
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // The arguments must come as name, value pairs. With an odd count, the last name's value
        // is read past the end of the array, which throws.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    /** A base data reference with an id and number. */
    public static DynamicObject ref(long id) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bd_ref");
        ref.set("id", id);
        // The number is "N" followed by the id, e.g. ref(6) has number "N6".
        ref.set("number", "N" + id);
        return ref;
    }

    /** An attendance file whose periods before archivedate are sealed (null: none sealed). */
    public static DynamicObject attFile(long id, Date archiveDate) {
        DynamicObject attFile = ref(id);
        attFile.set("archivedate", archiveDate);
        return attFile;
    }

    /**
     * Adds the hours to BASE, truncating to whole milliseconds, e.g. at(2.5) is BASE plus
     * 9,000,000 ms.
     */
    public static Date at(double hoursFromBase) {
        return new Date(BASE + (long) (hoursFromBase * HOUR));
    }

    public static List<String> messages(OperationResult result, ErrorLevel level) {
        return result.getAllErrorInfo().stream().filter(info -> info.getLevel() == level)
                .map(info -> info.getMessage()).collect(Collectors.toList());
    }
}
