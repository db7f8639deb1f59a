/*
 * Stand-in for the host platform's metadata: anything that has a name.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
