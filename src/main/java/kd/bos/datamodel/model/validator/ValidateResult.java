package kd.bos.datamodel.model.validator;

import java.util.List;

/**
 * The items a validator reports for one object.
 */
public class ValidateResult implements IValidateResult {

    private final List<ValidateResultItem> resultItems;

    public ValidateResult(List<ValidateResultItem> resultItems) {
        this.resultItems = resultItems;
    }

    public List<ValidateResultItem> getResultItems() {
        return resultItems;
    }
}
