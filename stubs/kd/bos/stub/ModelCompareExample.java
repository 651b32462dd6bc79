/*
 * The start of PDMModelCompare, playing the designer that calls it. It loads saved data models
 * (metadata JSON as the metadata serializer reads it) and prints the SQL files the compare makes:
 *   <new.json> <base.json>   the two-metadata overload, base first
 *   <new.json>               the one-metadata overload; the base is loaded by the new model's id
 *                            from the metadata store (setting kd.metadata.dir)
 * A trailing "single" switches to the single compare strategy. The development version is read
 * from the base database (setting kd.base.url).
 */
package kd.bos.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.designer.plugin.PDMModelCompare;
import kd.bos.metadata.dao.MetadataSerializer;

public class ModelCompareExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        List<String> files = new ArrayList<>(Arrays.asList(args));
        PDMModelCompare compare = new PDMModelCompare();
        if (files.remove("single")) {
            compare.setCompareStrategy("single");
        }
        if (files.isEmpty()) {
            System.err.println("usage: stubs/run example <new.json> [<base.json>] [single]");
            System.exit(2);
        }
        List<PDMEntityMetadata> models = new ArrayList<>();
        for (String file : files) {
            Map<String, Object> map = SerializationUtils.fromJsonString(Files.readString(Path.of(file)), Map.class);
            models.add((PDMEntityMetadata) new MetadataSerializer("PhysicalDataModel").deserializeFromMap(map, null));
        }
        Map<String, Map<String, String>> result = models.size() == 1
            ? compare.comparePDModel(models.get(0))
            : compare.comparePDModel(models.get(1), models.get(0));
        result.forEach((model, sqlFiles) -> sqlFiles.forEach((name, script) ->
            System.out.println("== " + model + " / " + name + System.lineSeparator() + script)));
        if (result.isEmpty()) {
            System.out.println("no differences");
        }
    }
}
