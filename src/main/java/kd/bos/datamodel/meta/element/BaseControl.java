package kd.bos.datamodel.meta.element;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 设计器元素: the id, the parent element's id, key, name and description every element has, and
 * the modified flag the designer sets on changed elements.
 */
public abstract class BaseControl {

    private String id;
    private String parentId;
    private String key;
    private LocaleString name;
    private String description;
    private boolean modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
