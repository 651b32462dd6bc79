/*
 * Validation message levels; modified objects always report at Error.
 */
package kd.bos.datamodel.model.validator;

/**
 * 校验信息级别
 */
public enum MessageType {
    Warn, Error
}
