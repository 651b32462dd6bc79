/*
 * Stand-in for the platform's CodeEdit control: what it shows is recorded on the view.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class CodeEdit extends Control {

    public CodeEdit(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.show(getKey(), text);
    }
}
