/*
 * Stand-in for the attendance base data module's OT compensation types: the "no compensation"
 * type.
 */
package kd.wtc.wtbd.common.enums.ot;

import kd.bos.dataentity.entity.DynamicObject;

public enum OtCompentEnum {
    EMPTY(1L, "不补偿");

    private final long id;
    private final String name;

    OtCompentEnum(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A new compensation type object of this value, with its id and name. */
    public DynamicObject getCompopentDY() {
        DynamicObject compent = new DynamicObject();
        compent.set("id", id);
        compent.set("name", name);
        return compent;
    }
}
