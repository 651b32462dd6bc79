/*
 * Stand-in for the platform's field property: a field of a form's data entity, with the kind of
 * value it holds (text, int or checkbox), which decides how set values are converted.
 */
package kd.bos.entity.property;

public class FieldProp {

    private final String name;
    private final String kind;

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    /**
     * Converts a value to this field's kind: text holds strings, empty when unset or cleared, int
     * holds Integer, 0 when unset, and checkbox holds a non-null Boolean.
     */
    public Object convert(Object value) {
        switch (kind) {
            case "int":
                if (value instanceof Integer) {
                    return value;
                }
                String text = value == null ? "" : value.toString().trim();
                return text.isEmpty() ? 0 : Integer.valueOf(text.replaceAll("\\.0+$", ""));
            case "checkbox":
                return value instanceof Boolean ? value : Boolean.valueOf(value != null && Boolean.parseBoolean(value.toString()));
            default:
                return value == null ? "" : value.toString();
        }
    }

    public Object getDefaultValue() {
        return convert(null);
    }
}
