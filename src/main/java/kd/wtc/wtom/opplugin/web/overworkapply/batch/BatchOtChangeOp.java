/*
 * Change operation plugin for the batch overtime bill. It loads every field plus each entry type's
 * seq field before the operation runs, and it registers BatchOtChangeValidator, which refuses a
 * change of a bill whose entries are all cancelled.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.stream.Collectors;

import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 批量加班申请单-变更op
 */
public final class BatchOtChangeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields and the entry seq keys are requested so the full bill and entry data is
        // loaded for the change.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        // 分录序号
        e.getFieldKeys().addAll(this.billEntityType.getAllEntities().values().stream()
                .filter(entityType -> entityType instanceof EntryType)
                .map(entityType -> entityType.getName() + "." + "seq")
                .collect(Collectors.toList()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BatchOtChangeValidator());
    }
}
