/*
 * Stand-in for the platform's grid control: its selection is held by the data model, per entry.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class EntryGrid extends Control {

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return view.getModel().getSelectRows(getKey());
    }

    public void selectRows(int row) {
        view.getModel().selectRows(getKey(), row);
    }
}
