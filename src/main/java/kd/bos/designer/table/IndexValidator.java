/*
 * Validates the index and primary key grid's rows with the inherited blank-field check alone.
 */
package kd.bos.designer.table;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 索引与主键分录校验
 */
public class IndexValidator extends AbstractValidator {

    public IndexValidator(DynamicObjectCollection rows) {
        super(rows);
    }
}
