/*
 * Stand-in for the attendance base module's open API bill service: attendance files of bills that
 * came through the API, and the check of change bills against their original (the parent).
 */
package kd.wtc.wtbs.business.bill;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public class BillOpenApiService {
    private static final BillOpenApiService INSTANCE = new BillOpenApiService();

    public static BillOpenApiService getInstance() {
        return INSTANCE;
    }

    /** Fills attfile from attfilebasef7 where it is empty. */
    public void setBillAttFileInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (bill.get("attfile") == null) {
                bill.set("attfile", bill.get("attfilebasef7"));
            }
        }
    }

    /** The original bills of the change bills, by bill number. */
    public Map<String, DynamicObject> getExistBillInfo(ExtendedDataEntity[] entities, String entryKey, String cancelField) {
        Map<String, DynamicObject> existing = new HashMap<>();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject parent = entity.getDataEntity().getDynamicObject("parent");
            if (entity.getDataEntity().getBoolean("ischange") && parent != null) {
                existing.put(parent.getString("billno"), parent);
            }
        }
        return existing;
    }

    /** The errors of a change bill whose original is cancelled, null when there are none. */
    public List<String> changeBillCheck(ExtendedDataEntity entity, String entryKey, String cancelField,
                                        Map<String, DynamicObject> existing) {
        DynamicObject parent = entity.getDataEntity().getDynamicObject("parent");
        DynamicObject original = parent == null ? null : existing.get(parent.getString("billno"));
        if (original == null || !original.getBoolean(cancelField)) {
            return null;
        }
        return Collections.singletonList(ResManager.loadKDString("原单“{0}”已作废，不能变更。",
                "BillOpenApiService_0", "wtc-wtbs-business", original.getString("billno")));
    }
}
