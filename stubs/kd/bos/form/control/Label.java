/*
 * Stand-in for the platform's Label control: what it shows is recorded on the view.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Label extends Control {

    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.show(getKey(), text);
    }
}
