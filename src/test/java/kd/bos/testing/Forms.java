package kd.bos.testing;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.stub.FormRunner;

/**
 * Opens forms and performs user actions through the runner, as the start does.
 */
public final class Forms {

    private Forms() {
    }

    public static FormView open(String form, Map<String, Object> params, String... actions) {
        FormView view = FormView.open(form, params);
        run(view, actions);
        return view;
    }

    public static FormView run(FormView view, String... actions) {
        FormRunner runner = new FormRunner(view);
        for (String action : actions) {
            runner.perform(action);
        }
        return view;
    }

    /**
     * The named fields of each row of a grid, as "a=1 b=x" lines.
     */
    public static String grid(FormView view, String grid, String... fields) {
        StringBuilder out = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity(grid)) {
            for (String field : fields) {
                out.append(field).append('=').append(row.get(field)).append(' ');
            }
            out.setLength(out.length() - 1);
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * The last log line starting with the prefix, without it, or null.
     */
    public static String last(FormView view, String prefix) {
        List<String> log = view.getLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(prefix)) {
                return log.get(i).substring(prefix.length());
            }
        }
        return null;
    }
}
