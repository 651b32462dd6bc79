package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResultItem;

/**
 * Base of the physical model objects: a name (number) and the modified flag the designer sets.
 * validate() reports a modified object's problems as errors and an unmodified one's at the
 * no-modified level, Warn unless set otherwise.
 */
public abstract class PDMObject {

    protected static final String BOS_DATAMODEL = "bos-datamodel";
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,29}");

    private String number;
    private boolean modified;
    private MessageType noModifiedErrorLevel = MessageType.Warn;

    protected PDMObject(String number) {
        this.number = number;
    }

    /**
     * The rule of database object names: a letter, then letters, digits or underscores, 30
     * characters at most.
     */
    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setNoModifiedErrorLevel(MessageType noModifiedErrorLevel) {
        this.noModifiedErrorLevel = noModifiedErrorLevel;
    }

    public List<ValidateResultItem> validate() {
        List<ValidateResultItem> items = new ArrayList<>();
        validate(items);
        return items;
    }

    protected void validate(List<ValidateResultItem> items) {
        if (!isValidName(number)) {
            report(items, ResManager.loadKDString("名称“%s”不合法：须以字母开头，只能包含字母、数字和下划线，且不超过30个字符。", "PDMObject_0", BOS_DATAMODEL, number));
        }
    }

    protected void report(List<ValidateResultItem> items, String message) {
        items.add(new ValidateResultItem(modified ? MessageType.Error : noModifiedErrorLevel, message));
    }

    /**
     * Validates a part of this object at this object's no-modified level.
     */
    protected void validatePart(PDMObject part, List<ValidateResultItem> items) {
        part.setNoModifiedErrorLevel(noModifiedErrorLevel);
        part.validate(items);
    }

    /**
     * Checks the prefix that the designer gives names of this kind, such as IDX_ or PK_.
     */
    protected void validatePrefix(String prefix, List<ValidateResultItem> items) {
        if (number == null || !number.toUpperCase().startsWith(prefix)) {
            report(items, ResManager.loadKDString("“%s”的名称须以%s开头。", "PDMObject_1", BOS_DATAMODEL, number, prefix));
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
