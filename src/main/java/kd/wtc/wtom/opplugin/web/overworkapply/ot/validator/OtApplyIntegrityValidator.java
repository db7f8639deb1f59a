/*
 * Checks that each overtime application bill is complete. It rejects bills whose attendance file
 * maps to a discarded file number, bills without entries, and entries missing required fields.
 * Each failing bill is marked through setFalseInfo in the pk-id-to-flag map given to the
 * constructor, which a later validator such as OtApplyAllValidator can read to skip the bill.
 * Entry-level errors are collected in billValidationResult only during import and are output at
 * the end of validate through BillValidateOutputInfoService.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillValidateOutputInfoService;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckMsgEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请数据完整性校验器
 * */
public class OtApplyIntegrityValidator extends AbstractValidator{
    /**
     * Bill pk id to continue flag; this validator only ever sets flags to false.
     */
    private Map<Long, AtomicBoolean> pkIdAndContinue;

    /**
     * Collects entry errors for import runs. It is created once per instance, so errors from
     * earlier validate calls stay in it.
     */
    private BillValidationResult billValidationResult;

    /**
     * Maps the required SC entry fields to message patterns; single-style bills get the _SINGLE
     * message variants. The patterns are later formatted with the one-based entry number.
     */
    private Map<String, String> getScEntryMustInput(DynamicObject checkDy) {
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(checkDy);
        Map<String, String> scEntryMustInput = new HashMap<>(16);
        if (openSingleStyle) {
            scEntryMustInput.put("scottype", ApplyBillCheckMsgEnum.EMPTYTYPE_SINGLE.getMsg());
            scEntryMustInput.put("otdate", ApplyBillCheckMsgEnum.EMPTYDATE_SINGLE.getMsg());
            scEntryMustInput.put("otdtime", ApplyBillCheckMsgEnum.EMPTYOTDTIME_SINGLE.getMsg());
        } else {
            scEntryMustInput.put("scottype", ApplyBillCheckMsgEnum.EMPTYTYPE.getMsg());
            scEntryMustInput.put("otdate", ApplyBillCheckMsgEnum.EMPTYDATE.getMsg());
            scEntryMustInput.put("otdtime", ApplyBillCheckMsgEnum.EMPTYOTDTIME.getMsg());
        }
        return scEntryMustInput;
    }


    /**
     * Works like the SC map but for the SD entry fields: type, start date and end date.
     */
    private Map<String, String> getSdEntryMustInput(DynamicObject checkDy) {

        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(checkDy);
        Map<String, String> sdEntryMustInput = new HashMap<>(16);
        if (openSingleStyle) {
            sdEntryMustInput.put("sdottype", ApplyBillCheckMsgEnum.EMPTYTYPE_SINGLE.getMsg());
            sdEntryMustInput.put("otstartdate", ApplyBillCheckMsgEnum.EMPTYSTARTTIME_SINGLE.getMsg());
            sdEntryMustInput.put("otenddate", ApplyBillCheckMsgEnum.EMPTYENDTIME_SINGLE.getMsg());
        } else {
            sdEntryMustInput.put("sdottype",ApplyBillCheckMsgEnum.EMPTYTYPE.getMsg());
            sdEntryMustInput.put("otstartdate", ApplyBillCheckMsgEnum.EMPTYSTARTTIME.getMsg());
            sdEntryMustInput.put("otenddate", ApplyBillCheckMsgEnum.EMPTYENDTIME.getMsg());
        }
        return sdEntryMustInput;
    }

    public OtApplyIntegrityValidator(Map<Long, AtomicBoolean> pkIdAndContinue) {
        this.pkIdAndContinue = pkIdAndContinue;
        if (this.pkIdAndContinue == null) {
            this.pkIdAndContinue = new HashMap<>(16);
        }
        this.billValidationResult = new BillValidationResult();
    }

    @Override
    public void validate() {

        boolean fromOpenApi = BillCommonService.getInstance().isFromOpenApi(this.getOption());
        // For open API calls the attendance file info is set on the bills first, so the attfile
        // lookup below sees it.
        if (fromOpenApi) {
            List<DynamicObject> billDyns = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            BillOpenApiService.getInstance().setBillAttFileInfo(billDyns);
        }
        // Maps attendance file ids to file numbers; a bill whose attfile id has a non-empty number
        // here is rejected with notEffAttFile.
        Map<Long, String> discardAttFileBoIdMap = BillCommonService.getInstance().getDiscardAttFileBoId(getDataEntities());
        for(ExtendedDataEntity dataEntity : dataEntities){
            // 检查单据的完整性
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject attFile = billDy.getDynamicObject("attfile");
            String attFileNumber;
            // The assignment inside the condition keeps the file number for the error message in
            // the else branch.
            if (attFile == null || HRStringUtils.isEmpty(attFileNumber = discardAttFileBoIdMap.get(attFile.getLong("id")))){
                boolean isChange = billDy.getBoolean("ischange");
                // A change bill that cancels, with iscancel true, skips all completeness checks.
                if (isChange){
                    if (billDy.getBoolean("iscancel")){
                        continue;
                    }
                }
                Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
                // The entry collection name comes from getEntryInfo under ENTRY_NAME, so it
                // follows the bill's apply type.
                DynamicObjectCollection entry = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
                if (CollectionUtils.isEmpty(entry)) {
                    // Any apply type other than OT_SC gets the SD no-info message.
                    if (OtApplyTypeEnum.OT_SC.getNum().equals(dataEntity.getValue("otapplytype"))) {
                        this.addErrorMessage(dataEntity, ApplyBillCheckMsgEnum.NOOTINFO_SC.getMsg());
                    } else {
                        this.addErrorMessage(dataEntity, ApplyBillCheckMsgEnum.NOOTINFO_SD.getMsg());
                    }
                    this.setFalseInfo(dataEntity);
                }
                // 校验单据分录里的数据完整性
                for (int i = 0; i < entry.size(); i++){
                    // Entries whose cancelstatus is true are not checked for required fields.
                    if(OTApplyUtil.isFieldExpected(entry.get(i), "cancelstatus", true)) {
                        continue;
                    }
                    // The entry number is passed one-based for the messages;
                    // checkEntryFieldMustInput turns it back into a zero-based index for
                    // billValidationResult.
                    this.entryFieldMustInput(dataEntity, entry.get(i), i+1);
                }
            } else {
                this.addErrorMessage(dataEntity, BillUnifyKDStringHelper.notEffAttFile(BillTypeEnum.OVERTIMEBILL.getBillName(),attFileNumber));
                setFalseInfo(dataEntity);
            }
        }

        // Outputs the collected entry errors once, after all bills have been checked.
        BillValidateOutputInfoService billValidateOutputInfoService = new BillValidateOutputInfoService(this, this::addPromptInfo, this::addErrorMessage,
                BillTypeEnum.OVERTIMEBILL, billValidationResult);
        billValidateOutputInfoService.addErrorMessage();

    }

    /**
     * 校验单据分录里的数据完整性
     *
     * @param dataEntity 单据
     * @param entryDy 加班申请分录
     * @param index 位于分录的第几条, 从1计数
     */
    private void entryFieldMustInput(ExtendedDataEntity dataEntity, DynamicObject entryDy, Integer index) {

        // OT_SC bills use the SC required-field map; every other type uses the SD map.
        if (OtApplyTypeEnum.OT_SC.getNum().equals(dataEntity.getValue("otapplytype"))) {
            this.checkEntryFieldMustInput(dataEntity, entryDy,
                    this.getScEntryMustInput(dataEntity.getDataEntity()), index);
        } else{
            this.checkEntryFieldMustInput(dataEntity, entryDy,
                    this.getSdEntryMustInput(dataEntity.getDataEntity()), index);
        }
    }


    /**
     * 校验单据分录里的数据完整性
     *
     * @param dataEntity 单据
     * @param entryDy 加班申请分录
     * @param fieldKeyAndInfo 所有字段的信息
     * @param index 位于分录的第几条, 从1计数
     */
    private void checkEntryFieldMustInput(ExtendedDataEntity dataEntity, DynamicObject entryDy,
                                          Map<String,String> fieldKeyAndInfo,Integer index) {
        // 仅导入场景记录分录错误信息
        boolean isImport = false;
        // Import is detected only when importtag_of_datasource is present and equals "true"; in
        // any other case a missing field marks the bill but adds no message here.
        if (this.getOption().containsVariable("importtag_of_datasource")) {
            isImport = HRStringUtils.equals(Boolean.TRUE.toString(),this.getOption().getVariableValue("importtag_of_datasource"));
        }
        long billId = dataEntity.getDataEntity().getLong("id");
        long billEntryId = entryDy.getLong("id");
        // The field map is a HashMap, so several missing fields are reported in no fixed order.
        for(Map.Entry<String,String> entry : fieldKeyAndInfo.entrySet()) {
            Object value = entryDy.get(entry.getKey());
            // Example: for the second entry, index is 2, so the pattern's {0} becomes 2 and the
            // error is stored at index 1.
            String msg = MessageFormat.format(entry.getValue(), index);
            String key = entry.getKey();
            // An otdtime of -1 counts as missing, just like a null value.
            if ("otdtime".equals(key) && Integer.valueOf(-1).equals(value)) {
                if (isImport) {
                    this.billValidationResult.addEntryError(index - 1, billId, billEntryId, msg, null);
                }
                this.setFalseInfo(dataEntity);
            }
            if (value == null) {
                if (isImport) {
                    this.billValidationResult.addEntryError(index - 1, billId, billEntryId, msg, null);
                }
                this.setFalseInfo(dataEntity);
            }
        }
    }

    /**
     * 标记单据不再继续后续处理
     *  @param dataEntity 单据
     */
    private void setFalseInfo(ExtendedDataEntity dataEntity) {
        Long pkId = (Long)dataEntity.getDataEntity().getPkValue();
        // An existing flag object is reused and set to false, so code holding that same object
        // also sees false.
        AtomicBoolean atomicBoolean = this.pkIdAndContinue.get(pkId);
        // Without a flag for the pk a new one is created, so after the put the map always holds
        // false for it, for example {7=false}.
        if (atomicBoolean == null) {
            atomicBoolean = new AtomicBoolean();
        }
        atomicBoolean.set(false);
        this.pkIdAndContinue.put(pkId, atomicBoolean);
    }
}
