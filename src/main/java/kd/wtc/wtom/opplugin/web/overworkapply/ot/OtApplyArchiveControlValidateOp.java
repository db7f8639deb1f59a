/*
 * Operation plugin for overtime applications that ties audit, re-audit and discard to invalid
 * exception bill records. It loads every bill field plus each entry's seq and registers an
 * archive-control validator that shares validateMsgMap with this plugin. On audit, any messages
 * stored for a bill become an exception bill, and that bill's status is set to AP. Re-audit forces
 * status C before the transaction, and after discard or re-audit the exception bills of all
 * processed bill ids are marked handled.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.WTCOtApplyArchiveControlValidator;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

/**
 * 加班申请归档控制类,继承自HRDataBaseOp类。
 * 用于处理加班申请归档的相关操作，包括属性准备、验证器添加、事务操作等。
 */
public final class OtApplyArchiveControlValidateOp extends HRDataBaseOp {
    
    /**
     * The map is keyed by bill id and holds that bill's validation messages; the same instance is
     * given to the validator and read back in setUnValidExBills.
     */
    private final Map<Long, List<String>> validateMsgMap = new NullableConcurrentHashMap<>(16);
    
    /**
     * 在准备属性时调用。
     * 扩展字段键集合，将所有字段和分录序号字段添加到字段键集合中。
     *
     * @param e 属性准备事件参数对象。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
        // Each entry type adds a key of the form entryName.seq, so row sequence numbers load
        // alongside the fields.
        e.getFieldKeys().addAll(billEntityType.getAllEntities().values().stream().filter(v -> v instanceof EntryType)
                .map(v -> v.getName() + "." + "seq").collect(Collectors.toList()));
    }
    
    /**
     * 在添加校验器时调用。
     * 添加WTC加班申请归档控制验证器。
     *
     * @param args addValidatorsEventArgs对象，包含校验器。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        WTCOtApplyArchiveControlValidator wtcOtApplyArchiveControlValidator = new WTCOtApplyArchiveControlValidator();
        // The map is passed by reference, so whatever the validator stores in it can be seen by
        // this plugin during the audit transaction.
        wtcOtApplyArchiveControlValidator.setValidateMsgMap(validateMsgMap);
        args.addValidator(wtcOtApplyArchiveControlValidator);
    }
    
    /**
     * 在执行操作事务之前调用。
     * 如果操作键是 "wtcreaudit"，则将所有数据实体的状态设置为 "C"。
     *
     * @param args 操作参数对象。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        if (StringUtils.equalsAny(args.getOperationKey(), "wtcreaudit")) {
            for (DynamicObject dataEntity : args.getDataEntities()) {
                // This applies to every entity in the operation, whether or not validateMsgMap
                // holds messages for it.
                dataEntity.set("billstatus", "C");
            }
        }
    }
    
    /**
     * 在开始操作事务时调用。
     * 如果操作键为"audit"，则设置无效例外单。
     *
     * @param args 包含操作参数的对象。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //审核时，设置无效例外单
        if (StringUtils.equalsAny(args.getOperationKey(), "audit") && args.getDataEntities() != null) {
            this.setUnValidExBills(args.getDataEntities());
        }
    }
    
    /**
     * 在操作事务结束后调用。
     * 如果操作键为"discard"或"wtcreaudit"，则执行标记例外事项已处理的操作。
     *
     * @param args 操作事务结束事件参数。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        if (StringUtils.equalsAny(args.getOperationKey(), "discard", "wtcreaudit")) {
            // Every bill id in the operation is sent with type OT, not only those that produced
            // exception bills.
            InValidExBillService.getInstance()
                    .markExBillHandled(Arrays.stream(args.getDataEntities()).map(v -> v.getLong("id"))
                            .collect(Collectors.toList()), "OT");
        }
    }
    
    
    /**
     * 设置无效例外单。
     *
     * @param dataEntities 数据实体数组。
     */
    private void setUnValidExBills(DynamicObject[] dataEntities) {
        List<InValidExBillDto> inValidExBillDtos = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Bills with no map entry or an empty message list are skipped and keep their current
            // status.
            List<String> failMsgs = validateMsgMap.get(dataEntity.getLong("id"));
            if (WTCCollections.isNotEmpty(failMsgs)) {
                InValidExBillDto inValidExBillDto = new InValidExBillDto();
                inValidExBillDto.setOrgId(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "org"));
                inValidExBillDto.setBillno(dataEntity.getString("billno"));
                inValidExBillDto.setBilltype("OT");
                inValidExBillDto.setBillid(dataEntity.getLong("id"));
                // The exception is recorded against the bill itself, with an entry id of 0 instead
                // of a specific entry row.
                inValidExBillDto.setBillentryid(0L);
                inValidExBillDto.setAttfilebo(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfile"));
                inValidExBillDto.setAttfilevid(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfilebasef7"));
                // All messages are joined into one text; for example, messages A and B become A, a
                // newline, then B.
                inValidExBillDto.setExinfo(String.join("\n", failMsgs));
                inValidExBillDto.setStartdate(dataEntity.getDate("startdate"));
                inValidExBillDto.setEnddate(dataEntity.getDate("enddate"));
                inValidExBillDtos.add(inValidExBillDto);
                // The status of the bill being audited is changed in place to AP only when an
                // exception bill is built for it.
                dataEntity.set("billstatus", "AP");
            }
        }
        // addExBills is called once for the whole batch, even when the list is empty because no
        // bill had messages.
        InValidExBillService.getInstance().addExBills(inValidExBillDtos);
    }
}
