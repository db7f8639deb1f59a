/*
 * Stand-in for the host platform's entry collection: the rows of one entry of a bill.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final EntityType itemType;

    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    /** Adds and returns a new row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
