/*
 * Operation plugin for overtime change bills. Before loading, it requests every header field plus
 * the row fields of the sd entry, and it registers only the change validator. Unlike the
 * application plugin, it loads no sc entry fields and does not modify bill data before the
 * transaction.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtChangeValidator;

/**
 * 加班申请单变更单-操作插件.
 *
 */
public final class OtChangeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        DataEntityPropertyCollection properties = this.billEntityType.getProperties();
        // Header field names come first. The sd entry's row columns are appended because the entry
        // property's name does not cover them, and a bill without that entry adds nothing.
        List<String> fieldList = properties.stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());

        // 收集sd下的属性
        EntryProp sdProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SD.getCode());
        fieldList.addAll(getEntryEntityProp(sdProperty));
        // 设置字段
        e.getFieldKeys().addAll(fieldList);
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

        IDataEntityType itemType = property.getItemType();
        return itemType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
    }

    /**
     * Only OtChangeValidator is added, with no shared map or option variables passed in.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 变更校验
        args.addValidator(new OtChangeValidator());
    }
}
