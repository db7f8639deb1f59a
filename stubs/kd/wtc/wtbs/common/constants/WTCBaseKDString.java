/*
 * Stand-in for the attendance base module's common texts.
 */
package kd.wtc.wtbs.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class WTCBaseKDString {
    private WTCBaseKDString() {
    }

    public static String invalidNotChange() {
        return ResManager.loadKDString("单据已作废，不能变更。", "WTCBaseKDString_0", "wtc-wtbs-common");
    }
}
