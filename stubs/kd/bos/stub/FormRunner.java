/*
 * The start of the forms: a command-line runner that plays the platform's part. It opens a form
 * with its plugin and custom parameters (JSON, or @file), reads one user action per line from
 * standard input and prints, after each, what the view now shows:
 *   set <field> <value>          set a header field
 *   set <field>[<row>] <value>   set a field in a grid row (the row is selected first)
 *   select <grid> <row,row,...>  select grid rows (none when the list is left out)
 *   tab <tab>                    select a tab
 *   click <button>               click a button
 *   item <item>                  click a toolbar item
 *   confirm ok|cancel|yes|no     answer the confirm shown
 *   close <json>                 close the shown child form, returning the JSON
 *   print                        print the whole form
 * A value of null clears a field. Lines starting with # are skipped.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.SessionManager;

public class FormRunner {

    private final FormView view;
    private int printed;

    public FormRunner(FormView view) {
        this.view = view;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: run-form <form> [custom parameters as JSON, or @file]");
            System.exit(2);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        if (args.length > 1) {
            String json = args[1].startsWith("@") ? Files.readString(Path.of(args[1].substring(1))) : args[1];
            params = SerializationUtils.fromJsonString(json, Map.class);
        }
        FormView view;
        try {
            view = FormView.open(args[0], params);
        } catch (RuntimeException e) {
            System.out.println("exception: " + e.getMessage());
            System.exit(1);
            return;
        }
        FormRunner runner = new FormRunner(view);
        System.out.print("opened " + args[0] + System.lineSeparator() + runner.report());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.print("> " + line + System.lineSeparator() + runner.perform(line));
            }
        }
    }

    /**
     * Performs one action line and returns what the view shows after it. A failure is shown as
     * the platform shows it, by its message.
     */
    public String perform(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        String rest = line.trim().substring(parts[0].length()).trim();
        try {
            switch (parts[0]) {
                case "set":
                    String value = parts.length > 2 && !"null".equals(parts[2]) ? parts[2] : null;
                    int at = parts[1].indexOf('[');
                    if (at < 0) {
                        view.edit(parts[1], value, -1);
                    } else {
                        view.edit(parts[1].substring(0, at), value, Integer.parseInt(parts[1].substring(at + 1, parts[1].length() - 1)));
                    }
                    break;
                case "select":
                    String rows = parts.length > 2 ? parts[2] : "";
                    view.getModel().selectRows(parts[1], Arrays.stream(rows.split(",")).filter(s -> !s.isBlank()).mapToInt(s -> Integer.parseInt(s.trim())).toArray());
                    break;
                case "tab":
                    view.selectTab(parts[1]);
                    break;
                case "click":
                    view.click(parts[1]);
                    break;
                case "item":
                    view.clickItem(parts[1]);
                    break;
                case "confirm":
                    view.answerConfirm(Arrays.stream(MessageBoxResult.values()).filter(r -> r.name().equalsIgnoreCase(parts[1])).findFirst().orElseThrow());
                    break;
                case "close":
                    view.closeChild(rest.isEmpty() ? null : SerializationUtils.fromJsonString(rest, Object.class));
                    break;
                case "print":
                    return report() + printAll();
                default:
                    throw new IllegalArgumentException("unknown action " + parts[0]);
            }
        } catch (RuntimeException e) {
            view.getLog().add("exception: " + e.getMessage());
        }
        return report();
    }

    /**
     * The view's lines since the last report, then the fields and grids changed since then.
     */
    public String report() {
        StringBuilder out = new StringBuilder();
        List<String> log = view.getLog();
        for (; printed < log.size(); printed++) {
            out.append(indented(log.get(printed))).append(System.lineSeparator());
        }
        DataModel model = view.getModel();
        for (String key : model.takeChanged()) {
            print(out, key, model);
        }
        return out.toString();
    }

    private String printAll() {
        StringBuilder out = new StringBuilder("form " + view.getFormShowParameter().getFormId() + System.lineSeparator());
        DataModel model = view.getModel();
        for (FieldProp property : model.getDataEntityType().getProperties()) {
            print(out, property.getName(), model);
        }
        model.takeChanged();
        view.getContents().forEach((key, content) -> out.append(key).append(": ").append(indented(content)).append(System.lineSeparator()));
        out.append("hidden: ").append(view.getHidden()).append(System.lineSeparator());
        out.append("page cache: ").append(view.getPageCache()).append(System.lineSeparator());
        out.append("page cache of the opener: ")
            .append(SessionManager.getCurrent().getPageCache(view.getFormShowParameter().getParentPageId()))
            .append(System.lineSeparator());
        return out.toString();
    }

    private static void print(StringBuilder out, String key, DataModel model) {
        if (model.getDataEntityType().getProperty(key) instanceof EntryProp) {
            out.append("grid ").append(key).append(" selected ").append(Arrays.toString(model.getSelectRows(key))).append(System.lineSeparator());
            printRows(out, model.getEntryEntity(key), "  ");
        } else if (model.getDataEntityType().getProperty(key) != null) {
            out.append(key).append(" = ").append(indented(model.getValue(key))).append(System.lineSeparator());
        }
    }

    private static String indented(Object text) {
        return String.valueOf(text).replace("\r\n", "\n").replace("\n", System.lineSeparator() + "    ");
    }

    private static void printRows(StringBuilder out, DynamicObjectCollection rows, String indent) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder(indent + "[" + i + "]");
            for (FieldProp property : row.getDynamicObjectType().getProperties()) {
                Object value = row.get(property.getName());
                if (!(property instanceof EntryProp) && value != null) {
                    line.append(' ').append(property.getName()).append('=').append(value);
                }
            }
            out.append(line).append(System.lineSeparator());
            for (FieldProp property : row.getDynamicObjectType().getProperties()) {
                if (property instanceof EntryProp) {
                    DynamicObjectCollection sub = (DynamicObjectCollection) row.get(property.getName());
                    if (!sub.isEmpty()) {
                        out.append(indent).append("  ").append(property.getName()).append(':').append(System.lineSeparator());
                        printRows(out, sub, indent + "    ");
                    }
                }
            }
        }
    }
}
