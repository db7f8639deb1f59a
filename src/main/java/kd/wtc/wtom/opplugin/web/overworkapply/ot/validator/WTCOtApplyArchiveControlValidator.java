/*
 * Enforces the archive (sealed attendance period) control on overtime application bills for the
 * change, audit, archivectrlcheck and wtcreaudit operations. initialize first gives fresh ids to
 * the bill headers and to their sdentry and scentry rows that still have id 0. validate then
 * builds a single OTBillHelper over the current bills and their parent bills, and runs the
 * ARCHIVE_CONTROL check on every row of each bill. Failures either block the operation through
 * error messages or, for audit and archivectrlcheck when archived audit is allowed and a map has
 * been supplied through setValidateMsgMap, are only recorded in that map under the bill id.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;

/**
 * @Description 加班申请单封存控制校验器
 */
public class WTCOtApplyArchiveControlValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(WTCOtApplyArchiveControlValidator.class);
    /**
     * Supplied from outside through setValidateMsgMap and keyed by bill id; while it is null, the
     * non-blocking path is never taken.
     */
    private Map<Long, List<String>> validateMsgMap;

    @Override
    public void initialize() {
        // Ids are assigned here, before validate runs, because the bill id becomes the key in
        // validateMsgMap; bills left with id 0 would all share one key.
        super.initialize();

        // 设置id
        setID2Dys();
    }

    /**
     * 有数据时执行封存控制校验
     */
    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        validateArchiveControl();
    }

    /**
     * 封存控制校验
     */
    private void validateArchiveControl() {
        // Every other operation key passes without any archive check.
        if (!StringUtils.equalsAny(this.getOperateKey(), "change",
                "audit", "archivectrlcheck", "wtcreaudit")) {
            return;
        }
        // The non-blocking flag needs three things at once: the operation is audit or
        // archivectrlcheck, validateMsgMap is non-null, and the option variables allow audit under
        // archive control. change and wtcreaudit always block.
        LOG.info("WTCOtApplyArchiveControlValidator.validate.start");
        // 审核或封存控制校验操作，且允许封存控制下审核时，只记录提示信息，不阻断
        boolean allowAuditedInArchCtrl = (StringUtils.equalsAny(this.getOperateKey(), "audit", "archivectrlcheck"))
                && validateMsgMap != null && InValidExBillService.getInstance().isAllowAuditedInArchCtrl(getOption().getVariables());
        UnifyBillApplyAttr attr = new UnifyBillApplyAttr();
        attr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAppIdFromOp(this.getOption()));
        attr.setAttFileF7AuthEntity(this.getEntityKey());
        attr.setAttFileAuthField("attfilebasef7");
        attr.setOpKey(this.getOperateKey());
        // The parent bills are loaded together with the current ones so that the one helper can
        // check rows against both.
        DynamicObject[] currentAndParentBills = OTApplyUtil.getCurrentAndParentBills(
                Arrays.stream(this.getDataEntities())
                        .map(ExtendedDataEntity::getDataEntity)
                        .toArray(DynamicObject[]::new));
        OTBillHelper otBillHelper = new OTBillHelper(currentAndParentBills, attr);
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            String otApplyType = dataEntity.getString("otapplytype");
            // otapplytype "1" selects the sdentry rows; any other value, including null, selects
            // scentry.
            String entryKey = StringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SD.getNum()) ? "sdentry" : "scentry";
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(entryKey);
            List<BillCheckResult> failResults = new ArrayList<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                BillCheckResult billCheckResult = otBillHelper.checkEntry(OTCheckTypeEnum.ARCHIVE_CONTROL, dataEntity, i);
                // A null check result counts as a pass.
                if (billCheckResult != null && !billCheckResult.isVerifyResult()) {
                    failResults.add(billCheckResult);
                }
            }
            // The set is created for each bill and is filled only by handleFailMsg on the change
            // path.
            Set<Integer> failEntrySet = new HashSet<>(entries.size());
            if (!failResults.isEmpty()) {
                // In non-blocking mode, every message from every failed row is flattened into one
                // list and replaces any earlier entry for the same bill id.
                if (allowAuditedInArchCtrl) {
                    // 记录提示信息，不阻断
                    validateMsgMap.put(dataEntity.getLong("id"), failResults.stream().map(BillCheckResult::getMsg)
                            .flatMap(Collection::stream).collect(Collectors.toList()));
                } else {
                    handleFailMsg(extDataEntity, entries, failResults, failEntrySet);
                }
            }
        }
    }

    /**
     * 提示信息处理
     *
     * @param extDataEntity 单据
     * @param entries 单据分录集
     * @param failResults 提示信息
     * @param failEntrySet 错误分录
     */
    private void handleFailMsg(ExtendedDataEntity extDataEntity, DynamicObjectCollection entries, List<BillCheckResult> failResults, Set<Integer> failEntrySet) {
        // A change is blocked only when all rows fail. Indices are collected into a set, so
        // overlapping failures count once: failures at {0,2} out of 3 rows pass, and failures at
        // {0,1,2} block.
        if ("change".equals(this.getOperateKey())) {
            // 变更单据，收集失败分录
            for (BillCheckResult failResult : failResults) {
                failEntrySet.addAll(failResult.getFailEntryIndexList());
            }
            // 全部的申请分录都被过滤，阻断申请
            if (failEntrySet.size() == entries.size()) {
                this.addErrorMessage(extDataEntity, ResManager.loadKDString("单据发生的考勤周期已封存或晚于截止时间，无法变更单据。",
                        "WTCOtApplyArchiveControlValidator_0", "wtc-wtom-opplugin"));
            }
        } else {
            // 其他操作，直接阻断
            for (BillCheckResult billCheckResult : failResults) {
                // Only the first message of each failed result is reported, and results without
                // messages add nothing.
                if (WTCCollections.isNotEmpty(billCheckResult.getMsg())) {
                    this.addErrorMessage(extDataEntity, billCheckResult.getMsg().get(0));
                }
            }
        }
    }

    /**
     * 为id为0的单据及分录生成id
     */
    private void setID2Dys() {
        // The bill headers and the rows of both entry collections are pooled, so a single
        // genLongIds call covers every record that still has id 0.
        List<DynamicObject> entryDys = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        List<DynamicObject> sdentryDys = Arrays.stream(this.getDataEntities()).flatMap(dy -> dy.getDataEntity().getDynamicObjectCollection("sdentry").stream()).collect(Collectors.toList());
        List<DynamicObject> scentryDys = Arrays.stream(this.getDataEntities()).flatMap(dy -> dy.getDataEntity().getDynamicObjectCollection("scentry").stream()).collect(Collectors.toList());
        entryDys.addAll(sdentryDys);
        entryDys.addAll(scentryDys);
        List<DynamicObject> zeroEntryDys = entryDys.stream().filter(dy -> dy.getLong("id") == 0L).collect(Collectors.toList());
        if (zeroEntryDys.size() > 0) {
            // The ids are drawn in one batch and handed out in pool order: headers first, then
            // sdentry rows, then scentry rows.
            long[] ids = ID.genLongIds(zeroEntryDys.size());
            for (int i = 0; i < zeroEntryDys.size(); i++) {
                zeroEntryDys.get(i).set("id", ids[i]);
            }
        }
    }

    /**
     * Must be called before validation runs for audit failures to be recorded here instead of
     * blocking.
     */
    public void setValidateMsgMap(Map<Long, List<String>> validateMsgMap) {
        this.validateMsgMap = validateMsgMap;
    }
}
