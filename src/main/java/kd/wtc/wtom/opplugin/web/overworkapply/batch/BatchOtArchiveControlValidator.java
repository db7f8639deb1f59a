/*
 * Validator that runs archive control on every entry of the batch overtime bills that passed
 * earlier validators. For the change, audit, archive-control-check and re-audit keys, it converts
 * each batch entry into an overtime application and checks each of its detail rows through
 * OTBillHelper. It collects the distinct failure messages per converted bill. It then regroups
 * them per batch bill and entry into the map shared with the operation. Unless the option allows
 * auditing with exceptions on audit or check, it also adds a fatal error for each message and
 * reports the failed entry ids to BatchBillUnifyService.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.batch.BatchOtModelTransferUtil;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;

/**
 * 批量加班单档案管控校验器
 */
public class BatchOtArchiveControlValidator extends AbstractValidator {

    /**
     * The default empty map is replaced by the operation's shared map through setValidateMsgMap;
     * handleAllowAuditValidate writes into whichever map is set.
     */
    private Map<Long, Map<Long, List<String>>> validateMsgMap = new NullableConcurrentHashMap<>(16);

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        // 废弃操作，直接跳过
        if ("discard".equals(opKey)) {
            return;
        }
        // Any key outside these four, including discard, which already returned above, skips
        // validation entirely.
        if (!StringUtils.equalsAny(this.getOperateKey(), "change",
                "audit", "archivectrlcheck",
                "wtcreaudit")) {
            return;
        }

        // 异常允许审核提交
        boolean allowAuditedInArchCtrl = StringUtils.equalsAny(this.getOperateKey(), "audit",
                "archivectrlcheck") && validateMsgMap != null && InValidExBillService.getInstance()
                    .isAllowAuditedInArchCtrl(this.getOption().getVariables());

        // allowAuditedInArchCtrl above can be true only for audit or archivectrlcheck, and only
        // when the service allows it for the option variables; re-audit and change always get
        // fatal errors.
        List<DynamicObject> otBillDys = Lists.newArrayListWithExpectedSize(16);
        // 校验通过的批量申请单据
        List<ExtendedDataEntity> successDataEntity = getSuccessDataEntity();

        // Only bills not already failed by other validators are converted, so their entries are
        // not checked twice.
        for (ExtendedDataEntity extendedDataEntity : successDataEntity) {
            // 将加班母体分录，转成加班申请单
            List<DynamicObject> singleOtBillDys = BatchOtModelTransferUtil.transferBatchOtEntryToOtApply(
                    extendedDataEntity.getDataEntity(), -1, -1);
            otBillDys.addAll(singleOtBillDys);
        }

        // With no converted applications there is nothing to check, and the shared map is left
        // untouched.
        if (WTCCollections.isEmpty(otBillDys)) {
            return;
        }

        // The attribute tells the archive-control check which app, entity and F7 field
        // (attfilebasef7) to use when checking file permissions, plus the current operation key.
        UnifyBillApplyAttr attr = new UnifyBillApplyAttr();
        attr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAppIdFromOp(getOption()));
        attr.setAttFileF7AuthEntity(getEntityKey());
        attr.setAttFileAuthField("attfilebasef7");
        attr.setOpKey(opKey);

        // The helper is built from the converted bills plus their parent bills, so checkEntry can
        // compare against the parent data.
        DynamicObject[] currentAndParentBills = OTApplyUtil.getCurrentAndParentBills(
                otBillDys.toArray(new DynamicObject[0]));
        // 进行档案管控
        OTBillHelper otBillHelper = new OTBillHelper(currentAndParentBills, attr);

        // 加班申请单的校验错误（id - [msg]）
        Map<Long, List<String>> errorMsgMap = new HashMap<>(otBillDys.size());
        for (DynamicObject otBillDy : otBillDys) {
            String otApplyType = otBillDy.getString("otapplytype");
            // An otapplytype of "1" checks the sdentry rows; any other value, including null,
            // checks scentry.
            String entryKey =
                StringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SD.getNum()) ? "sdentry"
                    : "scentry";
            // 循环进行档案管控
            DynamicObjectCollection entries = otBillDy.getDynamicObjectCollection(entryKey);
            // A LinkedHashSet drops repeated messages but keeps their first-seen order. Two rows
            // failing with the same text give one message.
            Set<String> failMsgSet = new LinkedHashSet<>();
            for (int i = 0; i < entries.size(); i++) {
                // The check runs by row index, so i must stay within the size of the collection
                // that entryKey selects.
                BillCheckResult billCheckResult =
                    otBillHelper.checkEntry(OTCheckTypeEnum.ARCHIVE_CONTROL, otBillDy, i);
                // 存在失败的，记录错误信息
                if (billCheckResult != null && !billCheckResult.isVerifyResult() && WTCCollections.isNotEmpty(
                    billCheckResult.getMsg())) {
                    failMsgSet.addAll(billCheckResult.getMsg());
                }
            }
            if (!failMsgSet.isEmpty()) {
                // Keyed by the converted bill id. handleAllowAuditValidate looks this up by batch
                // entry id, so the two ids must match.
                errorMsgMap.put(otBillDy.getLong("id"), new ArrayList<>(failMsgSet));
            }
        }

        // 无错误，直接结束校验
        if (WTCCollections.isEmpty(errorMsgMap)) {
            // When no entry failed, the shared map gets nothing, and the operation's audit hooks
            // change no status.
            return;
        }

        // 按照单据的分录关系，整理失败结果
        handleAllowAuditValidate(successDataEntity, errorMsgMap);

        // 允许异常提交的操作，直接终止
        if (allowAuditedInArchCtrl) {
            // In the allowed case, failures are only recorded in the shared map. No error message
            // is added, and the operation later marks the bill AP and writes exception bills.
            return;
        }

        // 加班母体分录失败Id集合
        Set<Long> failDataIds = Sets.newHashSetWithExpectedSize(16);

        // 按照单据的分录关系，整理失败结果
        for (ExtendedDataEntity extendedDataEntity : successDataEntity) {
            // Reads back the per-entry messages that handleAllowAuditValidate just stored for this
            // bill, so both steps see the same grouping.
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 批量申请单 id
            long batchBillId = dataEntity.getLong("id");
            // 批量申请单的分录错误信息集合
            Map<Long, List<String>> entryErrorMsgMap = validateMsgMap.get(batchBillId);
            if (WTCCollections.isEmpty(entryErrorMsgMap)) {
                continue;
            }
            DynamicObjectCollection billEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
            // Entries are walked in collection order, so fatal messages appear grouped by entry in
            // that order.
            for (DynamicObject entryDy : billEntryColl) {
                // 批量申请分录 id
                long entryId = entryDy.getLong("id");
                // 获取分录错误信息
                List<String> errorList = entryErrorMsgMap.get(entryId);
                if (WTCCollections.isEmpty(errorList)) {
                    continue;
                }
                // 记录失败的分录Id
                failDataIds.add(entryId);
                // 添加错误信息
                errorList.forEach(errorMsg -> {
                    if (WTCStringUtils.isNotEmpty(errorMsg)) {
                        // Empty message strings are skipped. The failed entry ids gathered here
                        // are then reported to the batch feedback service along with the validate
                        // result.
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                });
            }
        }

        // 调用反馈到批量母体的失败信息
        BatchBillUnifyService.getInstance().addFeedbackCusOpData(getValidateResult(), failDataIds);
    }

    /**
     * 获取校验成功的数据（批量申请单据）
     */
    private List<ExtendedDataEntity> getSuccessDataEntity() {
        // Matching is by bill id, not by object identity. Any data entity whose id is among the
        // failed ones is excluded.
        ExtendedDataEntity[] allDataEntities = getDataEntities();
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        Set<Long> failBillIdSet = falseDataEntities.stream().map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        return Arrays.stream(allDataEntities)
                .filter(item -> !failBillIdSet.contains(item.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * Must be called before validate runs; the operation passes its own map so the results outlive
     * the validator.
     */
    public void setValidateMsgMap(Map<Long, Map<Long, List<String>>> validateMsgMap) {
        this.validateMsgMap = validateMsgMap;
    }

    /**
     * 按照单据分录关系，整理异常提交时的错误
     */
    private void handleAllowAuditValidate(List<ExtendedDataEntity> successDataEntity,
                                        Map<Long, List<String>> errorMsgMap) {
        // Example: errorMsgMap {11:[X]} and a bill 5 with entries 11 and 12 give validateMsgMap[5]
        // = {11:[X]}. A bill with no failed entry gets no key at all.
        for (ExtendedDataEntity extendedDataEntity : successDataEntity) {
            DynamicObject billBatchDy = extendedDataEntity.getDataEntity();
            // 批量申请单 id
            long batchBillId = billBatchDy.getLong("id");
            DynamicObjectCollection billEntryColl = billBatchDy.getDynamicObjectCollection("entryentity");
            Map<Long, List<String>> entryErrorMsgMap = new HashMap<>(billEntryColl.size());
            for (DynamicObject entryDy : billEntryColl) {
                // 批量申请分录 id
                long entryId = entryDy.getLong("id");
                // 该分录不存在校验错误，跳过
                List<String> errorMsgList = errorMsgMap.get(entryId);
                if (WTCCollections.isNotEmpty(errorMsgList)) {
                    entryErrorMsgMap.put(entryId, errorMsgList);
                }
            }
            if (!entryErrorMsgMap.isEmpty()) {
                // put replaces any earlier map for the same bill id.
                validateMsgMap.put(batchBillId, entryErrorMsgMap);
            }
        }
    }
}
