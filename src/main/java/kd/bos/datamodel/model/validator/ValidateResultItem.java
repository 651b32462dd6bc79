/*
 * One immutable validation message with its level; PDMObject.report builds these, choosing Error
 * for modified objects.
 */
package kd.bos.datamodel.model.validator;

/**
 * 校验信息
 */
public class ValidateResultItem {

    private final MessageType messageType;
    private final String message;

    public ValidateResultItem(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }
}
