package kd.bos.datamodel.compare;

import kd.bos.datamodel.pdm.model.PDMObject;

/**
 * One difference between a source and a target object of the same name (a table, column, index
 * or primary key), with the model's object of that name. The type tells which sides hold it.
 */
public class SqlObjectDifference {

    public static final int SOURCE_ONLY = 0;
    public static final int TARGET_ONLY = 1;
    public static final int BOTH = 2;

    private final PDMObject sourceObject;
    private final PDMObject targetObject;
    private final PDMObject modelObject;

    public SqlObjectDifference(PDMObject sourceObject, PDMObject targetObject, PDMObject modelObject) {
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.modelObject = modelObject;
    }

    public PDMObject getSourceObject() {
        return sourceObject;
    }

    public PDMObject getTargetObject() {
        return targetObject;
    }

    public PDMObject getModelObject() {
        return modelObject;
    }

    public int getType() {
        if (targetObject == null) {
            return SOURCE_ONLY;
        }
        return sourceObject == null ? TARGET_ONLY : BOTH;
    }
}
