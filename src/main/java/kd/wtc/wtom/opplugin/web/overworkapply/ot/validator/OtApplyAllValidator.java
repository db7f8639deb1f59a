/*
 * Runs the full overtime application check for an operation and turns its results into error and
 * warning messages on the bills. validate first handles open API change checks and sets model ids
 * for save, submit and submiteffect. validateProcess then sends the bills not flagged to stop to
 * OTValidateService and stores its error and warning results in instance fields. outputError
 * merges those errors per bill and maps entry positions to entry ids, and addWarningMsg reads the
 * stored warnings, so both must run after validateProcess. The stop flags come from the map given
 * to the constructor.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.bill.BillValidateOutputInfoService;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTValidateService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请的全量校验
 */
public class OtApplyAllValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOG = LogFactory.getLog(BillUnifyService.class);
    /**
     * Bill pk id to continue flag: a false flag excludes the bill from validateProcess, and a
     * missing entry includes it. It is never null after construction.
     */
    private Map<Long, AtomicBoolean> pkIdAndContinueProcess;
    /**
     * Holds one result map per validateProcess call, keyed by bill id; groupBillCheckResult merges
     * them, so results of repeated calls on one instance accumulate.
     */
    private final List<Map<Long, BillCheckResult>> allErrorInfo = new ArrayList<>(10);
    /**
     * Warning results by bill id; a later putAll replaces an earlier result for the same bill.
     */
    private final Map<Long, BillCheckResult> allWarnInfo = new NullableConcurrentHashMap<>(16);
    /**
     * Only these operation keys get the open API change checks and model ids in validate; the
     * steps after that run for every operation.
     */
    private static final Set<String> VERIFY_OP_LIST = ImmutableSetUtil.of(
            "save",
            "submit",
            "submiteffect"
    );
    /**
     * Passed on to OTValidateService; validateProcess writes OP_KEY into it, so a map given by the
     * caller is changed.
     */
    private Map<String, String> variables;

    public OtApplyAllValidator(Map<Long, AtomicBoolean> pkIdAndContinueProcess, Map<String, String> variables) {
        this.pkIdAndContinueProcess = pkIdAndContinueProcess;
        // Null arguments become empty maps, so the lookups and puts in validateProcess need no
        // null checks.
        if (this.pkIdAndContinueProcess == null) {
            this.pkIdAndContinueProcess = new HashMap<>();
        }
        if (variables == null){
            this.variables = new HashMap<>(16);
        } else {
            this.variables = variables;
        }
    }

    @Override
    public void initialize() {

    }

    /**
     * Order matters: model ids are set before validateProcess reads the bills, and outputError and
     * addWarningMsg only see results that validateProcess has stored.
     */
    @Override
    public void validate() {
        if (VERIFY_OP_LIST.contains(this.getOperateKey())) {
            boolean isFromOpenApi = BillCommonService.getInstance().isFromOpenApi(this.getOption());
            Map<String, DynamicObject> existBillInfo = null;
            if (isFromOpenApi) {
                // Existing bill data is fetched once for all entities and then shared by each
                // changeBillCheck call below.
                existBillInfo = BillOpenApiService.getInstance().getExistBillInfo(this.getDataEntities(), "sdentry", "iscancel");
            }
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                // 接口场景
                if (isFromOpenApi) {
                    List<String> errInfo = BillOpenApiService.getInstance().changeBillCheck(extendedDataEntity, "sdentry", "iscancel", existBillInfo);
                    // A null list means the change check found nothing to report.
                    if (errInfo != null) {
                        for (String err : errInfo) {
                            this.addErrorMessage(extendedDataEntity, err);
                        }
                    }
                }
                // 设置模型id
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String otApplyType = dataEntity.getString("otapplytype");
                // The entry collection used for the model id follows the apply type: scentry for
                // OT_SC, sdentry for OT_SD; any other type gets no model id.
                if (OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType)) {
                    BillCommonService.getInstance().setModelId(dataEntity, true, "scentry");
                } else if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
                    BillCommonService.getInstance().setModelId(dataEntity, true, "sdentry");
                }
            }
        }
        this.validateProcess();
        // 合并各校验结果并输出错误
        this.outputError();

        // warn
        boolean fromImport = BillCommonService.getInstance().isFromImport(this.getOption());
        boolean fromOpenApi = BillCommonService.getInstance().isFromOpenApi(this.getOption());
        // Warnings are shown only for interactive operations; import and open API calls get errors
        // only.
        if (!fromImport && !fromOpenApi) {
            // 非导入、非接口场景下输出警告信息
            this.addWarningMsg();
        }
    }

    /**
     * Merges all stored error results, converts them into a BillValidationResult and lets
     * BillValidateOutputInfoService add the messages through this validator's prompt and error
     * callbacks.
     */
    private void outputError() {
        // 进行分组
        Map<Long, BillCheckResult> afterGroup = groupBillCheckResult();
        BillValidationResult billValidationResult = this.transformToBillValidationResult(afterGroup);
        BillValidateOutputInfoService billValidateOutputInfoService = new BillValidateOutputInfoService(this, this::addPromptInfo, this::addErrorMessage,
                BillTypeEnum.OVERTIMEBILL, billValidationResult);
        billValidateOutputInfoService.addErrorMessage();
    }

    /**
     * Builds per-entry or per-bill errors from the merged results by matching each fail index to
     * the entry at that position in the bill's own entry collection.
     */
    private BillValidationResult transformToBillValidationResult(Map<Long, BillCheckResult> afterGroup) {
        BillValidationResult billValidationResult = new BillValidationResult();
        if (WTCCollections.isEmpty(afterGroup)) {
            return billValidationResult;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long billId = dataEntity.getLong("id");
            String otApplyType = dataEntity.getString("otapplytype");
            DynamicObjectCollection entryCollection = null;
            if (OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType)) {
                entryCollection = dataEntity.getDynamicObjectCollection("scentry");
            } else if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
                entryCollection = dataEntity.getDynamicObjectCollection("sdentry");
            } else {
                // Bills with another apply type have no entry collection to match and get no
                // errors here.
                continue;
            }
            // Maps each entry's position to its id. indexOf returns the first equal item and the
            // merge keeps the first id; for example, entries with ids 101 and 102 give {0=101,
            // 1=102}.
            Map<Integer, Long> entryIdIndexMap = entryCollection.stream().collect(Collectors.toMap(entryCollection::indexOf, item -> item.getLong("id"),
                    (existing, replacement) -> existing
            ));
            BillCheckResult billCheckResult = afterGroup.get(billId);
            if (billCheckResult == null) {
                continue;
            }
            TreeMap<Integer, List<String>> failInfoMap = billCheckResult.getFailInfoMap();
            // A bill that passed, or that has no fail info, adds nothing.
            if (WTCCollections.isEmpty(failInfoMap) || billCheckResult.isVerifyResult()) {
                continue;
            }
            for (Map.Entry<Integer, List<String>> entry : failInfoMap.entrySet()) {
                Integer index = entry.getKey();
                List<String> errorMsgList = entry.getValue();
                Long billEntryId = entryIdIndexMap.get(index);
                // An index with no entry at that position, such as 5 when there are two entries,
                // is reported against the bill itself instead of an entry.
                if (billEntryId == null) {
                    for (String errorMsg :errorMsgList) {
                        billValidationResult.addMainEntityError(index, billId, errorMsg, null);
                    }
                    continue;
                }
                for (String errorMsg :errorMsgList) {
                    billValidationResult.addEntryError(index, billId, billEntryId, errorMsg, null);
                }
            }
        }
        return billValidationResult;
    }

    /**
     * Combines the result maps in allErrorInfo into one result per bill id. The first result for a
     * bill is taken as is, and each later one is merged with it through
     * OTApplyBillAssemblyResultService.mergeBillCheckResult.
     */
    private Map<Long, BillCheckResult> groupBillCheckResult() {
        Map<Long, BillCheckResult> afterGroup = Maps.newHashMapWithExpectedSize(10);
        for (Map<Long, BillCheckResult> resultMap : allErrorInfo) {
            for (Map.Entry<Long, BillCheckResult> billIdAndInfo : resultMap.entrySet()) {
                Long billId = billIdAndInfo.getKey();
                BillCheckResult failInfo = billIdAndInfo.getValue();
                BillCheckResult result = afterGroup.get(billId);
                if (result == null && failInfo != null){
                    afterGroup.put(billId, failInfo);
                    continue;
                }
                BillCheckResult afterMergeResult = OTApplyBillAssemblyResultService.mergeBillCheckResult(result, failInfo);
                afterGroup.put(billId, afterMergeResult);
            }
        }
        return afterGroup;
    }

    /**
     * Adds stored warnings only to bills that passed all validation, one warning per fail reason,
     * and only when needCheckWorkExp says the bill and operation need it.
     */
    private void addWarningMsg() {
        // Passing bills are the data entities that are not among the false data entities, so
        // errors added earlier in validate keep a bill out of the warnings.
        List<ExtendedDataEntity> validateSuccessData = BillValidateOutputInfoService.getValidateSuccessData(dataEntities, getFalseDataEntities());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (validateSuccessData.contains(dataEntity)){
                BillCheckResult billCheckResult = allWarnInfo.get(dataEntity.getDataEntity().getLong("id"));
                if (billCheckResult == null){
                    continue;
                }
                if (WTCCollections.isEmpty(billCheckResult.getWarnEnumAndReasonMap())) {
                    continue;
                }
                TreeMap<Integer, List<OtBillValidateErrorInfo>> warnEnumAndReasonMap = billCheckResult.getWarnEnumAndReasonMap();
                BillCommonService instance = BillCommonService.getInstance();
                for (Map.Entry<Integer, List<OtBillValidateErrorInfo>> integerListEntry : warnEnumAndReasonMap.entrySet()) {
                    List<OtBillValidateErrorInfo> value = integerListEntry.getValue();
                    if (WTCCollections.isEmpty(value)) {
                        continue;
                    }
                    for (OtBillValidateErrorInfo otBillValidateErrorInfo : value) {
                        List<String> failReasonList = otBillValidateErrorInfo.getFailReasonList();
                        if (WTCCollections.isEmpty(failReasonList)) {
                            continue;
                        }
                        // needCheckWorkExp is asked once per warning info, each time with the same
                        // bill and operation key.
                        if (!instance.needCheckWorkExp(Lists.newArrayList(dataEntity.getDataEntity()), getOperateKey())) {
                            continue;
                        }
                        for (String fail : failReasonList) {
                            this.addWarningMessage(dataEntity, fail);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the bills still allowed to continue, runs OTValidateService.verifyAll on them and
     * keeps the errors and warnings for outputError and addWarningMsg.
     */
    public void validateProcess() {
        List<DynamicObject> billDyList = Lists.newArrayListWithExpectedSize(10);
        for (int i = 0; i < this.getDataEntities().length; i++) {
            DynamicObject billDy = this.getDataEntities()[i].getDataEntity();
            // 被标记为不继续处理的单据跳过校验，未标记的默认参与校验
            Long billPkId = (Long)getDataEntities()[i].getBillPkId();
            AtomicBoolean atomicBoolean = this.pkIdAndContinueProcess.get(billPkId);
            // Example: with flags {1=false, 2=true}, bill 1 is skipped while bills 2 and 3 are
            // checked; bill 3 is checked because it has no flag.
            if (atomicBoolean == null) {
                billDyList.add(billDy);
                continue;
            }
            if (atomicBoolean.get()) {
                billDyList.add(billDy);
            }
        }
        DynamicObject[] billArr = billDyList.toArray(new DynamicObject[0]);
        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        LOG.info("OtApplyAllValidator_validateProcess appId = {}", appId);
        // The operation key reaches the service inside the variables map under OP_KEY.
        variables.put("OP_KEY", getOperateKey());
        OTValidateService otValidateService = new OTValidateService(billArr, appId, variables);
        // The service receives this validator's biz validate context before verifyAll runs.
        otValidateService.setBizValidateContext(this.getBizValidateContext());
        Map<Long, BillCheckResult> verifyResult  = otValidateService.verifyAll();
        allErrorInfo.add(verifyResult);
        // Warnings are taken from the service after verifyAll; a bill already present in
        // allWarnInfo is overwritten.
        allWarnInfo.putAll(otValidateService.getWarningResultAfterVerify());
    }
}
