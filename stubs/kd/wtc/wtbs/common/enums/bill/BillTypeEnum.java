/*
 * Stand-in for the attendance base module's bill types.
 */
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {
    OVERTIMEBILL("加班申请单");

    private final String billName;

    BillTypeEnum(String billName) {
        this.billName = billName;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, "BillTypeEnum_" + name(), "wtc-wtbs-common");
    }
}
