/*
 * Stand-in for the platform's control: a keyed part of a form's view. Plain controls are buttons
 * and containers.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Control {

    private final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
