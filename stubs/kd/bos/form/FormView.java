/*
 * Stand-in for the platform's form view. open() reads the form's definition (forms/<formId>.json
 * on the class path: its plugin class, fields, grids, controls and toolbar items), builds the data
 * model and the controls, creates the plugin and calls initialize, registerListener and
 * afterCreateNewData, as the platform does. User actions then come in through the public action
 * methods. Everything the view shows is recorded, and logged line by line for the runner.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * Opens a form from forms/<formId>.json on the class path, where fields and entries become the
 * model type and entries nested in an entry become sub-entries. Each listed control and each
 * top-level entry gets a control, and the named plugin is created, given the view, then
 * initialized, registered and handed the new data. User actions replayed through the public
 * methods reach the plugin only for keys it registered, and deleteentry removes selected rows from
 * the highest index down so lower indices stay valid. What the plugin shows goes to a log and to
 * maps and lists for checks, and a missing form, control, tab, item, confirm or callback child
 * throws KDException.
 */
@SuppressWarnings("unchecked")
public class FormView {

    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter parameter;
    private final AbstractFormPlugin plugin;
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> items;
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> itemKeys = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Object> contents = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    private FormView(Map<String, Object> definition, FormShowParameter parameter, AbstractFormPlugin plugin) {
        this.parameter = parameter;
        this.plugin = plugin;
        this.model = new DataModel(type(definition, false), plugin);
        this.items = (Map<String, List<String>>) definition.getOrDefault("items", Map.of());
        ((Map<String, Object>) definition.getOrDefault("controls", Map.of())).forEach((key, kind) -> controls.put(key, control(key, kind)));
        ((Map<String, Object>) definition.getOrDefault("entries", Map.of())).keySet().forEach(key -> controls.put(key, new EntryGrid(key, this)));
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        Map<String, Object> definition;
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new KDException(BosErrorCode.bOS, "no form " + formId);
            }
            definition = SerializationUtils.fromJsonString(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentPageId(UUID.randomUUID().toString());
        customParams.forEach(parameter::setCustomParam);
        AbstractFormPlugin plugin;
        try {
            plugin = (AbstractFormPlugin) Class.forName((String) definition.get("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.toString());
        }
        FormView view = new FormView(definition, parameter, plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.model));
        return view;
    }

    private static DynamicObjectType type(Map<String, Object> definition, boolean sub) {
        DynamicObjectType type = new DynamicObjectType();
        ((Map<String, String>) definition.getOrDefault("fields", Map.of())).forEach((key, kind) -> type.addProperty(new FieldProp(key, kind)));
        ((Map<String, Map<String, Object>>) definition.getOrDefault("entries", Map.of())).forEach((key, entry) ->
            type.addProperty(sub ? new SubEntryProp(key, type(entry, true)) : new EntryProp(key, type(entry, true))));
        return type;
    }

    private Control control(String key, Object kind) {
        if (kind instanceof List) {
            return new Tab(key, this, (List<String>) kind);
        }
        switch ((String) kind) {
            case "codeedit":
                return new CodeEdit(key, this);
            case "iframe":
                return new IFrame(key, this);
            case "label":
                return new Label(key, this);
            case "combo":
                return new ComboEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    // ---- what the plugins call ----

    public DataModel getModel() {
        return model;
    }

    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new KDException(BosErrorCode.bOS, "the form has no control " + key);
        }
        return (T) control;
    }

    public IPageCache getPageCache() {
        return SessionManager.getCurrent().getPageCache(pageId);
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getPageId() {
        return pageId;
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public void addItemClickListeners(String... keys) {
        itemKeys.addAll(Arrays.asList(keys));
    }

    public void setVisible(boolean visible, String... keys) {
        if (visible) {
            hidden.removeAll(Arrays.asList(keys));
        } else {
            hidden.addAll(Arrays.asList(keys));
        }
        log.add((visible ? "show: " : "hide: ") + String.join(", ", keys));
    }

    public void showTipNotification(String message) {
        log.add("tip: " + message);
    }

    public void showErrorNotification(String message) {
        log.add("error: " + message);
    }

    public void showMessage(String message) {
        log.add("message: " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        log.add("confirm " + options + ": " + message);
    }

    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        log.add("show form: " + shown);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        log.add("return to parent: " + SerializationUtils.toJsonString(data));
    }

    public void close() {
        closed = true;
        log.add("close");
    }

    public void updateView(String key) {
        model.markChanged(key);
    }

    public void openUrl(String url) {
        openedUrls.add(url);
        log.add("open url: " + url);
    }

    /**
     * Records what a control shows.
     */
    public void show(String key, Object content) {
        contents.put(key, content);
        log.add(key + ": " + content);
    }

    // ---- what the user does ----

    /**
     * A user edit: a grid cell is selected before it is written.
     */
    public void edit(String key, Object value, int row) {
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.selectRows(model.entryOf(key), row);
            model.setValue(key, value, row);
        }
    }

    public void selectTab(String tabKey) {
        for (Control control : controls.values()) {
            if (control instanceof Tab && ((Tab) control).hasTab(tabKey)) {
                ((Tab) control).activeTab(tabKey);
                return;
            }
        }
        throw new KDException(BosErrorCode.bOS, "the form has no tab " + tabKey);
    }

    public void click(String key) {
        Control control = getControl(key);
        if (clickKeys.contains(key)) {
            plugin.click(new EventObject(control));
        }
    }

    /**
     * A toolbar item: [toolbar or tab, operation, grid]. A deleteentry item first removes the
     * grid's selected rows.
     */
    public void clickItem(String itemKey) {
        List<String> item = items.get(itemKey);
        if (item == null) {
            throw new KDException(BosErrorCode.bOS, "the form has no toolbar item " + itemKey);
        }
        String operation = item.size() > 1 ? item.get(1) : null;
        if ("deleteentry".equals(operation)) {
            int[] rows = model.getSelectRows(item.get(2));
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(item.get(2), rows[i]);
            }
        }
        Control owner = getControl(item.get(0));
        ItemClickEvent evt = new ItemClickEvent(owner, itemKey, operation);
        if (owner instanceof Tab) {
            for (ItemClickListener listener : ((Tab) owner).getItemClickListeners()) {
                listener.itemClick(evt);
            }
        }
        if (itemKeys.contains(itemKey) || itemKeys.contains(owner.getKey())) {
            plugin.itemClick(evt);
        }
    }

    public void answerConfirm(MessageBoxResult result) {
        if (pendingConfirm == null) {
            throw new KDException(BosErrorCode.bOS, "no confirm is shown");
        }
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /**
     * Closes the last shown child form that has a close callback, returning the data to it.
     */
    public void closeChild(Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
            if (callBack != null) {
                shownForms.remove(i);
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
                return;
            }
        }
        throw new KDException(BosErrorCode.bOS, "no child form with a close callback is shown");
    }

    // ---- what the view shows ----

    public List<String> getLog() {
        return log;
    }

    public Map<String, Object> getContents() {
        return contents;
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
