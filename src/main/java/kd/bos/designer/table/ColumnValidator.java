/*
 * Validates the field grid's rows with the inherited blank-field check alone.
 */
package kd.bos.designer.table;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 字段分录校验
 */
public class ColumnValidator extends AbstractValidator {

    public ColumnValidator(DynamicObjectCollection rows) {
        super(rows);
    }
}
