/*
 * Operation plugin for the batch overtime OTINFO operation; it requests no extra fields and only
 * registers BatchOtInfoValidator.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 批量加班申请单-OTINFO
 */
public final class BatchOtInfoOp extends HRDataBaseOp {

    /**
     * The empty override does not call the parent, so no extra field keys are added.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BatchOtInfoValidator());
    }

}
