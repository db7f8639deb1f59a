/*
 * Stand-in for the attendance base module's bill style service: single-person single-type style
 * is on when the bill's org carries singlestyle = true.
 */
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

public class BillStyleService {
    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return bill.getBoolean("org.singlestyle");
    }
}
