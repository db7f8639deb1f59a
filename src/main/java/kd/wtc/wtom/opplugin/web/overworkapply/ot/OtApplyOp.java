/*
 * Prepares overtime application bills for save and submit operations and fills in their derived
 * fields. Before loading, it requests every header field plus the row fields of both the sd and sc
 * entry tables. It then registers three validators, and the first two share one map keyed by bill
 * id that belongs to this plugin instance. In beforeExecuteOperationTransaction each bill gets
 * model ids and submitter data according to the operation key, and loses the entry table its apply
 * type does not use. It also gets derived values: the overtime type list, the summed duration, the
 * duration text and a default compensation mode on sd rows.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.validation.utils.BillValidationContextUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyAllValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyIntegrityValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplySingleValidator;

/**
 * 加班申请单-操作插件.
 *
 */
public final class OtApplyOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(OtApplyOp.class);
    private static final OTApplyBillCommonService billCommonService = OTApplyBillCommonService.getInstance();
    /**
     * Passed by reference to both the integrity and full validators created in onAddValidators, so
     * whatever one stores per bill id the other can read; it lives as long as this plugin
     * instance.
     */
    private Map<Long, AtomicBoolean> pkIdAndContinue = new NullableConcurrentHashMap<>(16);
    /**
     * Operation keys for which the entry of the bill's apply type gets its model id set before the
     * transaction; all other operations skip that step.
     */
    private static final Set<String> VERIFY_OP_LIST = ImmutableSetUtil.of("save", "submit", "submiteffect");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        DataEntityPropertyCollection properties = this.billEntityType.getProperties();
        // Starts from every header field name; the two entry tables below add their row fields,
        // because the entry property's own name does not cover the columns inside each row.
        List<String> fieldList = properties.stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());

        // 收集sd下的属性
        EntryProp sdProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SD.getCode());
        // getEntryEntityProp returns an empty list when the bill metadata has no such entry, so a
        // missing table adds nothing instead of failing.
        fieldList.addAll(getEntryEntityProp(sdProperty));

        // 收集sc下的属性
        EntryProp scProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SC.getCode());
        fieldList.addAll(getEntryEntityProp(scProperty));

        // 设置字段
        args.getFieldKeys().addAll(fieldList);
    }

    /**
     * 获取分录实体属性.
     *
     * @param property 指定的分录属性
     * @return 属性名集合
     */
    private List<String> getEntryEntityProp(EntryProp property) {
        if (property == null) {
            return new ArrayList<>(0);
        }

        // Reads the row type of the entry and returns the names of all its columns.
        IDataEntityType itemType = property.getItemType();
        return itemType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The operation option's variables go only to the full validator.
        Map<String, String> variables = getOption().getVariables();
        // 完整性校验
        OtApplyIntegrityValidator otApplyIntegrityValidator = new OtApplyIntegrityValidator(pkIdAndContinue);
        // 优先级最高 第一个执行
        otApplyIntegrityValidator.setValidatePriority(ValidatePriority.First);
        // Given first priority, so it runs ahead of the full and single validators added below.
        args.addValidator(otApplyIntegrityValidator);
        // 全量校验
        OtApplyAllValidator otApplyAllValidator = new OtApplyAllValidator(pkIdAndContinue,variables);
        args.addValidator(otApplyAllValidator);

        // The business validation context is built from the same event args and attached to the
        // full validator only.
        BizValidateContext bizValidateContext = BillValidationContextUtils.getBizValidateContext(args);
        otApplyAllValidator.setBizValidateContext(bizValidateContext);
        // 单据校验
        args.addValidator(new OtApplySingleValidator());
    }

    /**
     * 操作事务开始之前。
     *
     * @param args 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // The time and user id are read once, so every bill in the batch gets the same submit date
        // and submitter.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String operateKey = args.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            // For save, submit and submiteffect, the entry matching otapplytype (scentry or
            // sdentry) gets its model id set; a bill with any other apply type is left as is.
            if (VERIFY_OP_LIST.contains(operateKey)) {
                String otApplyType = dataEntity.getString("otapplytype");
                if (OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType)) {
                    BillCommonService.getInstance().setModelId(dataEntity, true, "scentry");
                } else if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
                    BillCommonService.getInstance().setModelId(dataEntity, true, "sdentry");
                }
            }
            // Only submit and submiteffect write submitter and submitdate; save leaves them
            // unchanged.
            resetCommitMessage(args.getOperationKey(), dataEntity, now, userId);
            boolean isChange = dataEntity.getBoolean("ischange");
            // 变更单的作废，加班时长置零
            if (isChange && dataEntity.getBoolean("iscancel")) {
                dataEntity.set("vatime", 0);
                dataEntity.set("vatimetext", billCommonService.noEffStr());
            } else {
                // 清理另一申请类型的分录
                cleanDataByOtApplyType(dataEntity);
                // 给 加班类型 冗余字段 赋值
                getOwTypes(dataEntity);
                // 给 加班时长 冗余字段 赋值
                BigDecimal vaTime = getVaTime(dataEntity);
                // A total of exactly zero gets the no-effect text; any other value is formatted by
                // OTBillHelper.
                dataEntity.set("vatime", vaTime);
                // 给 加班时长文本 冗余字段 赋值
                String vaTimeText = vaTime.compareTo(BigDecimal.ZERO) == 0 ? billCommonService.noEffStr() : OTBillHelper.getTimeStr(vaTime);
                dataEntity.set("vatimetext", vaTimeText);
                // sd分录的补偿方式为空时设为默认值
                DynamicObjectCollection sdEntry = dataEntity.getDynamicObjectCollection("sdentry");
                // Any sd row whose compensation mode is null gets the EMPTY default, and rows that
                // already have a value keep it.
                for (DynamicObject sdentryRow : sdEntry) {
                    Object compentypedObj = sdentryRow.get("compentyped");
                    sdentryRow.set("compentyped", compentypedObj ==  null ? OtCompentEnum.EMPTY.getCompopentDY() : compentypedObj);
                }
            }
        }
    }

    /**
     * 按申请类型清除另一类型的分录
     * @param billDy 加班单
     */
    private void cleanDataByOtApplyType(DynamicObject billDy) {
        // A null bill or a blank apply type clears nothing; an apply type matching neither sc nor
        // sd also leaves both entries in place.
        if (billDy == null) {
            return;
        }
        String otApplyType = billDy.getString("otapplytype");
        if (HRStringUtils.isBlank(otApplyType)) {
            return;
        }
        if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SC.getNum())) {
            // An sc bill drops its sd entry and an sd bill drops its sc entry, so only the entry
            // of the chosen type is kept.
            billDy.set(OtApplyTypeEnum.OT_SD.getCode(), null);
        } else if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SD.getNum())) {
            billDy.set(OtApplyTypeEnum.OT_SC.getCode(), null);
        }
    }

    /**
     * 提交相关信息重新定义
     */
    private void resetCommitMessage(String operateKey, DynamicObject formEntity, Date date, long currentUserId) {
        if (StringUtils.equalsAny(operateKey, "submit", "submiteffect")) {
            formEntity.set("submitter", currentUserId);
            formEntity.set("submitdate", date);
        }
    }

    /**
     * 根据申请类型（sc 或者 sd），得到对应分录的加班时长的值.
     *
     * @param billDy 单据DY
     * @return 总加班时长
     */
    private BigDecimal getVaTime(DynamicObject billDy) {
        BigDecimal vaTime = BigDecimal.ZERO;
        // getEntryInfo supplies this bill's entry name and its start and end field names, so the
        // loop reads whichever table the apply type uses.
        Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        String applyType = billDy.getString("otapplytype");
        Date startTime;
        Date endTime;
        for (DynamicObject entryDy : entrys) {
            startTime = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
            endTime = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
            // An sc row missing either time uses otdtime instead, multiplied by 1000 and added to
            // the same total; for example otdtime 3600 adds 3,600,000, and a null otdtime adds
            // zero.
            if ((startTime == null || endTime == null) && HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                // sc分录缺少起止时间时取 otdtime
                Object intTime = entryDy.get("otdtime");
                BigDecimal offVaTime = intTime == null ? BigDecimal.ZERO : BigDecimal.valueOf((Integer) intTime);
                offVaTime = offVaTime.multiply(BigDecimal.valueOf(1000L));
                vaTime = vaTime.add(offVaTime);
                continue;
            }
            if (HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                // 起止时间去掉秒后相减
                Date startDate = filterSec(startTime);
                Date endDate = filterSec(endTime);
                long startTimeNum = startDate.getTime();
                long endTimeNum = endDate.getTime();
                vaTime = vaTime.add(BigDecimal.valueOf(endTimeNum).subtract(BigDecimal.valueOf(startTimeNum)));
            } else if (HRStringUtils.equals(OtApplyTypeEnum.OT_SD.getNum(), applyType)) {
                // sd rows add intottime times 1000, the same scale as the otdtime case; a bill of
                // neither type adds nothing per row and returns zero.
                vaTime = vaTime.add(new BigDecimal(entryDy.getInt("intottime")).multiply(new BigDecimal("1000")));
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("OtApplyOp.getVaTime intTime = {}", vaTime.intValue());
        }
        return vaTime;
    }

    private Date filterSec(Date startDate) {
        // Uses a calendar in the default time zone and zeroes only the seconds field, leaving the
        // rest of the instant as given.
        Calendar instance = Calendar.getInstance();
        instance.setTime(startDate);
        instance.set(Calendar.SECOND, 0);
        return instance.getTime();
    }

    /**
     * 获取加班分类字段的值.
     *
     * @param billDy 单据DY
     */
    private void getOwTypes(DynamicObject billDy) {
        Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);

        DynamicObjectCollection types = billDy.getDynamicObjectCollection("overworktypes");
        // The overworktypes list is cleared first and rebuilt from the rows, so types from removed
        // rows do not remain; with no rows it stays empty.
        types.clear();
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        for (DynamicObject entry : entrys) {
            // Rows without a type are skipped; two rows with the same type each add an item, so
            // the list can hold duplicates.
            DynamicObject type = entry.getDynamicObject(entryInfo.get("OT_TYPE_NAME"));
            if (type != null) {
                DynamicObject newType = types.addNew();
                newType.set("fbasedataid_id", type.getPkValue());
            }
        }
    }
}
