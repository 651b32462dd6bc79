/*
 * Checks each row of a grid against a list of field names: for every row and every listed field
 * whose value is blank, it adds a localized message naming the row and the field to one result. A
 * subclass only supplies the rows.
 */
package kd.bos.designer.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 分录校验: checks that every row of a grid fills each of the fields to validate.
 */
public abstract class AbstractValidator {

    private final DynamicObjectCollection rows;
    /**
     * Starts empty, so validator() succeeds on any rows until setValidatorField supplies names.
     * The list passed in is stored as given.
     */
    private List<String> validatorField = new ArrayList<>();

    protected AbstractValidator(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public void setValidatorField(List<String> validatorField) {
        this.validatorField = validatorField;
    }

    public ValidatorResult validator() {
        ValidatorResult result = new ValidatorResult();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : validatorField) {
                if (StringUtils.isBlank(row.getString(field))) {
                    // i + 1 makes the row number one-based, so the first row of the collection is
                    // reported as row 1.
                    result.getMessage().add(ResManager.loadKDString("第%s行%s不能为空。", "AbstractValidator_0", "bos-datamodel-plugin", i + 1, field));
                }
            }
        }
        return result;
    }
}
