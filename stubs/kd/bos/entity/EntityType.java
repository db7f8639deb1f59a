/*
 * Stand-in for the host platform's metadata: the type of a bill or entry row, its fields and
 * entries.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class EntityType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name, String... fieldNames) {
        this.name = name;
        for (String fieldName : fieldNames) {
            properties.add(new DataEntityProperty(fieldName.trim()));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The row type of the entry of that name, null when this type has no such entry. */
    public EntryType getEntryType(String entryName) {
        DataEntityProperty property = properties.get(entryName);
        return property instanceof EntryProp ? (EntryType) ((EntryProp) property).getItemType() : null;
    }
}
