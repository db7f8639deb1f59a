/*
 * Stand-in for the host platform's metadata: the property of an entry, with the type of its rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DataEntityProperty {
    private static final long serialVersionUID = 1L;

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName());
        this.itemType = itemType;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }
}
