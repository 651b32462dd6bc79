/*
 * Names the metadata categories; MDataModel is the only one declared.
 */
package kd.bos.datamodel.metadata;

/**
 * 元数据类别
 */
public enum DMMetaCategory {
    MDataModel
}
