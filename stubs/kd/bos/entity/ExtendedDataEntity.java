/*
 * Stand-in for the host platform's wrapper of a bill in an operation: the bill and its pk as it
 * was when the operation took it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Object billPkId;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.billPkId = dataEntity.getPkValue();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
