package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.model.validator.IValidateResult;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;

/**
 * 物理模型校验: validates each object with its parts, reporting the problems of unmodified objects
 * at the no-modified level and those of modified objects as errors.
 */
public class PDMValidator {

    private MessageType noModifiedErrorLevel = MessageType.Warn;

    public void setNoModifiedErrorLevel(MessageType noModifiedErrorLevel) {
        this.noModifiedErrorLevel = noModifiedErrorLevel;
    }

    public List<IValidateResult> validate(List<PDMObject> objects) {
        List<IValidateResult> results = new ArrayList<>(objects.size());
        for (PDMObject object : objects) {
            object.setNoModifiedErrorLevel(noModifiedErrorLevel);
            results.add(new ValidateResult(object.validate()));
        }
        return results;
    }
}
