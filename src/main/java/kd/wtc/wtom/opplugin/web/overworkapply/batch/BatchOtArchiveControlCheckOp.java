/*
 * Operation plugin that checks archive control on batch overtime bills and applies the result to
 * bill status and exception records. It shares one validateMsgMap with the validator it registers:
 * batch bill id to entry id to failure messages. The validator fills the map during validation,
 * and the later transaction hooks read it. On audit, bills with a failed entry are set to status
 * AP and exception bills are written. Re-audit resets statuses to C. Discard and re-audit mark
 * existing exception bills as handled once the transaction ends.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

/**
 * 批量申请单-档案管控(ARCHIVECTRLCHECK)
 */
public final class BatchOtArchiveControlCheckOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(BatchOtArchiveControlCheckOp.class);
    /**
     * Filled only by BatchOtArchiveControlValidator through setValidateMsgMap; an empty inner map
     * or a missing bill id means that bill had no archive-control failure.
     */
    private final Map<Long, Map<Long, List<String>>> validateMsgMap = new NullableConcurrentHashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Loads every field plus each entry type's seq (for example "entryentity.seq"), so the
        // validator can convert entries and these hooks can read entry ids, dates and base data.
        args.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        // 分录序号
        args.getFieldKeys().addAll(this.billEntityType.getAllEntities().values().stream()
                .filter(entityType -> entityType instanceof EntryType)
                .map(entityType -> entityType.getName() + "." + "seq")
                .collect(Collectors.toList()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        BatchOtArchiveControlValidator batchOtArchiveControlValidator = new BatchOtArchiveControlValidator();
        // Priority Last makes this check run after the other validators, so getFalseDataEntities
        // already excludes bills they rejected.
        batchOtArchiveControlValidator.setValidatePriority(ValidatePriority.Last);
        // The operation's map instance is handed over, not a copy, so whatever the validator
        // records is seen by beforeExecuteOperationTransaction and beginOperationTransaction.
        batchOtArchiveControlValidator.setValidateMsgMap(this.validateMsgMap);
        args.addValidator(batchOtArchiveControlValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // A null or empty entity array returns early, so neither status update runs.
        if (null == args.getDataEntities() || args.getDataEntities().length == 0) {
            return;
        }
        // Re-audit resets both the bill status and every entry's entrybillstatus to C before the
        // transaction runs.
        if ("wtcreaudit".equals(args.getOperationKey())) {
            for (DynamicObject dataEntity : args.getDataEntities()) {
                // 单据及分录状态设为 C
                dataEntity.set("billstatus", "C");
                DynamicObjectCollection singleBillColl = dataEntity.getDynamicObjectCollection("entryentity");
                singleBillColl.forEach(singleBill -> singleBill.set("entrybillstatus", "C"));
            }
        } else if ("audit".equals(args.getOperationKey())) {
            // Also called again in beginOperationTransaction on audit. Repeating it gives the same
            // result, because it only sets AP from the unchanged map.
            setBillStatusAfterStorage(args.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        if (null == args.getDataEntities() || args.getDataEntities().length == 0) {
            return;
        }
        if ("audit".equals(args.getOperationKey())) {
            // Status is set before the exception bills are built. setUnValidExBills then sets AP
            // again only for bills that produced at least one DTO.
            setBillStatusAfterStorage(args.getDataEntities());
            // 记录无效单据
            setUnValidExBills(args.getDataEntities());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 废弃或重新发起时，将单据的异常单标记为已处理
        if (StringUtils.equalsAny(args.getOperationKey(), "discard", "wtcreaudit")) {
            // Collects the ids of all bills in the operation and marks their exception bills of
            // type "BOT" as handled.
            InValidExBillService.getInstance().markExBillHandled(
                    Arrays.stream(args.getDataEntities()).map(dy -> dy.getLong("id")).collect(Collectors.toList()),
                    "BOT");
        }
    }

    /**
     * 处理无效单据
     */
    private void setUnValidExBills(DynamicObject[] dataEntities) {
        // Gathers DTOs from all bills so the service is called once; it is called even when the
        // list is empty.
        List<InValidExBillDto> allInValidExBillDtos = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject batchBillDy : dataEntities) {
            long batchBillId = batchBillDy.getLong("id");
            Map<Long, List<String>> billFailMsgMap = validateMsgMap.get(batchBillId);

            // Bills with no recorded failures produce no exception bill and keep their status.
            if (WTCCollections.isEmpty(billFailMsgMap)) {
                continue;
            }

            // 构建单据的无效单
            List<InValidExBillDto> inValidExBillDtos = Lists.newArrayListWithCapacity(dataEntities.length);
            DynamicObjectCollection billEntryColl = batchBillDy.getDynamicObjectCollection("entryentity");
            // Each entry with messages becomes one DTO. For example, messages ["A","B"] for entry
            // 7 of bill 100 give billid 100, billentryid 7 and exinfo "A\nB".
            for (DynamicObject singleBillDy : billEntryColl) {
                long singleBillId = singleBillDy.getLong("id");
                List<String> entryMsgList = billFailMsgMap.get(singleBillId);
                // Entries that passed archive control are skipped, so only failed entries are
                // recorded.
                if (WTCCollections.isEmpty(entryMsgList)) {
                    continue;
                }

                // 构造无效单
                InValidExBillDto inValidExBillDto = new InValidExBillDto();
                inValidExBillDto.setBillno(singleBillDy.getString("entrybillno"));
                inValidExBillDto.setBilltype("BOT");
                inValidExBillDto.setBillid(batchBillId);
                inValidExBillDto.setBillentryid(singleBillDy.getLong("id"));
                // attfile and attfilebasef7 are read as base data ids and stored as the file bo id
                // and version id.
                inValidExBillDto.setAttfilebo(WTCDynamicObjectUtils.getBaseDataId(singleBillDy, "attfile"));
                inValidExBillDto.setAttfilevid(
                    WTCDynamicObjectUtils.getBaseDataId(singleBillDy, "attfilebasef7"));
                inValidExBillDto.setExinfo(String.join("\n", entryMsgList));
                inValidExBillDto.setStartdate(singleBillDy.getDate("startdate"));
                inValidExBillDto.setEnddate(singleBillDy.getDate("enddate"));
                inValidExBillDto.setOrgId(WTCDynamicObjectUtils.getBaseDataId(singleBillDy, "entryorg"));
                inValidExBillDtos.add(inValidExBillDto);
            }

            // A bill is marked AP only when at least one of its entries produced a DTO.
            if (WTCCollections.isNotEmpty(inValidExBillDtos)) {
                // 单据状态设为 AP
                batchBillDy.set("billstatus", "AP");
                allInValidExBillDtos.addAll(inValidExBillDtos);
            }
        }
        // 生成无效单数据
        InValidExBillService.getInstance().addExBills(allInValidExBillDtos);
    }

    /**
     * 存在校验失败分录时更新单据状态
     */
    private void setBillStatusAfterStorage(DynamicObject[] dataEntities) {
        // Works only on the map entries the validator stored; bills absent from validateMsgMap are
        // left unchanged.
        for (DynamicObject batchBillDy : dataEntities) {
            long batchBillId = batchBillDy.getLong("id");
            Map<Long, List<String>> billFailMsgMap = validateMsgMap.get(batchBillId);

            if (WTCCollections.isEmpty(billFailMsgMap)) {
                continue;
            }

            // 判断是否存在校验失败的分录
            DynamicObjectCollection billEntryColl = batchBillDy.getDynamicObjectCollection("entryentity");
            // True as soon as one entry id has a non-empty message list. A single failed entry is
            // enough to set AP on the bill and on all of its entries, including the entries that
            // passed.
            boolean existStorage = billEntryColl.stream().anyMatch(singleBillDy -> {
                List<String> failMsgs = billFailMsgMap.get(singleBillDy.getLong("id"));
                return WTCCollections.isNotEmpty(failMsgs);
            });

            // 存在时，单据和分录状态均设为 AP
            if (existStorage) {
                // 单据状态
                batchBillDy.set("billstatus", "AP");
                DynamicObjectCollection singleBillColl = batchBillDy.getDynamicObjectCollection("entryentity");
                singleBillColl.forEach(singleBill -> singleBill.set("entrybillstatus", "AP"));
            }
        }
    }
}
