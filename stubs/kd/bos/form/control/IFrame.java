/*
 * Stand-in for the platform's IFrame control: what it shows is recorded on the view.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class IFrame extends Control {

    public IFrame(String key, FormView view) {
        super(key, view);
    }

    public void setSrc(String src) {
        view.show(getKey(), src);
    }
}
