package kd.bos.datamodel.meta.element.pdm;

import kd.bos.datamodel.meta.element.BaseControl;

/**
 * 字段引用: an index or primary key's reference to a column, by the column's id.
 */
public class RefColumnAp extends BaseControl {

    private String refId;

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }
}
