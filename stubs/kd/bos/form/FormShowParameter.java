/*
 * Stand-in for the platform's form show parameter: the form to open, how, its custom parameters,
 * the page that opens it and the callback for its close.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds what opening a child form needs: form id, parent page id, close callback, custom
 * parameters in insertion order, and an open style whose show type and target key appear in
 * toString, which FormView logs.
 */
public class FormShowParameter {

    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String parentPageId;
    private CloseCallBack closeCallBack;

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @Override
    public String toString() {
        return formId + " " + openStyle + " " + customParams;
    }

    public static class OpenStyle {

        private ShowType showType;
        private String targetKey;

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public void setTargetKey(String targetKey) {
            this.targetKey = targetKey;
        }

        @Override
        public String toString() {
            return targetKey == null ? String.valueOf(showType) : showType + " in " + targetKey;
        }
    }
}
