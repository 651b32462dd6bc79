package kd.bos.datamodel.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.BaseControl;

/**
 * 设计器元数据: the elements of a model, each naming its parent by id.
 */
public class DMClientMetadata {

    private List<BaseControl> items = new ArrayList<>();

    public List<BaseControl> getItems() {
        return items;
    }

    public void setItems(List<BaseControl> items) {
        this.items = items;
    }
}
