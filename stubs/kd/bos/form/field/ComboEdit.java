/*
 * Stand-in for the platform's combo control: its choices are recorded on the view.
 */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        view.show(getKey(), items);
    }
}
