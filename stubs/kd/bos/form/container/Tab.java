/*
 * Stand-in for the platform's tab control: switching tabs tells the tab select listeners, and the
 * toolbars on its pages tell the item click listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Starts on the first page key, so an empty list throws; activeTab records the page on the view
 * before telling each tab select listener, and FormView.clickItem runs its item click listeners.
 */
public class Tab extends Control {

    private final List<String> tabs;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, FormView view, List<String> tabs) {
        super(key, view);
        this.tabs = new ArrayList<>(tabs);
        this.currentTab = tabs.get(0);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public boolean hasTab(String tabKey) {
        return tabs.contains(tabKey);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        view.show(getKey(), tabKey);
        for (TabSelectListener listener : tabSelectListeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void deleteControls(String[] keys) {
        tabs.removeAll(Arrays.asList(keys));
        view.show(getKey() + " tabs", tabs);
    }
}
