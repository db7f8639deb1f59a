/*
 * Stand-in for the host platform's metadata: the properties of a type, found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<DataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of that name, null when the type has none. */
    public DataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}
