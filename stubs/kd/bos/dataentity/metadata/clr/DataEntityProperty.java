/*
 * Stand-in for the host platform's metadata: a plain field of a form.
 */
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IMetadata;

public class DataEntityProperty implements IMetadata, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
