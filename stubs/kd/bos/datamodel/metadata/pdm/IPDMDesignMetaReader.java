/*
 * Stand-in for the platform's metadata store reader.
 */
package kd.bos.datamodel.metadata.pdm;

import kd.bos.datamodel.metadata.DMMetaCategory;

public interface IPDMDesignMetaReader {

    /**
     * The saved metadata of a model id.
     */
    Object loadBaseMeta(String id, DMMetaCategory category) throws Exception;
}
