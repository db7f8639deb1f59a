/*
 * Stand-in for the attendance base module's common bill service. It answers from the operation
 * option's variables (importtag_of_datasource, openapi, appid) and from the bills: a discarded
 * attendance file carries discarded = true.
 */
package kd.wtc.wtbs.business.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.id.ID;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    public boolean isFromImport(OperateOption option) {
        return "true".equals(option.getVariableValue("importtag_of_datasource"));
    }

    public boolean isFromOpenApi(OperateOption option) {
        return "true".equals(option.getVariableValue("openapi"));
    }

    public String getAppIdFromOp(OperateOption option) {
        return option.getVariableValue("appid");
    }

    /** Gives the bill, and with withEntry the rows of that entry, an id where it is still 0. */
    public void setModelId(DynamicObject bill, boolean withEntry, String entryKey) {
        setIdIfNew(bill);
        if (withEntry) {
            bill.getDynamicObjectCollection(entryKey).forEach(BillCommonService::setIdIfNew);
        }
    }

    private static void setIdIfNew(DynamicObject dy) {
        if (dy.getLong("id") == 0L) {
            dy.set("id", ID.genLongIds(1)[0]);
        }
    }

    /** Attendance file id to number, for the bills whose attendance file is discarded. */
    public Map<Long, String> getDiscardAttFileBoId(ExtendedDataEntity[] dataEntities) {
        Map<Long, String> discarded = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject attFile = dataEntity.getDataEntity().getDynamicObject("attfile");
            if (attFile != null && attFile.getBoolean("discarded")) {
                discarded.put(attFile.getLong("id"), attFile.getString("number"));
            }
        }
        return discarded;
    }

    /** The full check's warnings are shown when a bill is submitted. */
    public boolean needCheckWorkExp(List<DynamicObject> bills, String opKey) {
        return StringUtils.equalsAny(opKey, "submit", "submiteffect");
    }
}
