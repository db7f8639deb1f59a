package kd.wtc.wtom.business.web;

import kd.bos.dataentity.resource.ResManager;

/**
 * 加班申请单通用服务.
 */
public final class OTApplyBillCommonService {
    private static final OTApplyBillCommonService INSTANCE = new OTApplyBillCommonService();

    public static OTApplyBillCommonService getInstance() {
        return INSTANCE;
    }

    /** The text of a duration that has no effect. */
    public String noEffStr() {
        return ResManager.loadKDString("无有效加班时长", "OTApplyBillCommonService_0", "wtc-wtom-business");
    }
}
