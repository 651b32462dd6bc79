package kd.bos.datamodel.model.validator;

/**
 * 校验结果
 */
public interface IValidateResult {
}
