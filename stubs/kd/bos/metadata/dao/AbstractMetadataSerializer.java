/*
 * Stand-in for the platform's metadata serializer base.
 */
package kd.bos.metadata.dao;

import java.util.Map;

public abstract class AbstractMetadataSerializer {

    /**
     * Builds the element or metadata a map tagged with _Type_ describes; the context is not used
     * by this stand-in.
     */
    public abstract Object deserializeFromMap(Map<String, Object> map, Object context);
}
