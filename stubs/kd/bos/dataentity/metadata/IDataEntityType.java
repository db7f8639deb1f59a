/*
 * Stand-in for the host platform's metadata: the type of a bill or of an entry row.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();
}
