// Stand-in for the business platform (not the platform's code).
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
