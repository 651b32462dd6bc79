/*
 * Stand-in for the platform's metadata store: the saved metadata of a model id is the file
 * <id>.json in the folder named by the setting kd.metadata.dir (by default metadata), read through
 * the metadata serializer.
 */
package kd.bos.datamodel.metadata.pdm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.stub.Settings;

public class PDMDesignMetaVisitFactory {

    @SuppressWarnings("unchecked")
    public static IPDMDesignMetaReader getPDMDesignMetaReader() {
        return (id, category) -> {
            String json = Files.readString(Path.of(Settings.get("kd.metadata.dir", "metadata"), id + ".json"));
            return new MetadataSerializer("PhysicalDataModel").deserializeFromMap(SerializationUtils.fromJsonString(json, Map.class), category);
        };
    }
}
