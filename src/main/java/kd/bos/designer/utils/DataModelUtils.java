package kd.bos.designer.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.pdm.model.PDMObject;

/**
 * 数据模型命名校验. Database names (tables, columns, indexes, keys) follow the naming rule of the
 * physical model: a letter, then letters, digits or underscores, 30 characters at most. Element
 * keys follow the same characters but may have 50. A check returns an empty map when the value
 * is valid, else the text to show under "message".
 */
public class DataModelUtils {

    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    private static final int NAME_LENGTH = 30;
    private static final int KEY_LENGTH = 50;
    private static final Pattern KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,49}");

    public static Map<String, Object> checkNumber(String value, String fieldCaption) {
        return check(PDMObject.isValidName(value), value, fieldCaption, NAME_LENGTH);
    }

    public static Map<String, Object> checkNumber2(String value, String fieldCaption) {
        return check(value != null && KEY.matcher(value).matches(), value, fieldCaption, KEY_LENGTH);
    }

    private static Map<String, Object> check(boolean valid, String value, String fieldCaption, int maxLength) {
        Map<String, Object> result = new HashMap<>(1);
        if (!valid) {
            result.put("message", ResManager.loadKDString("%s“%s”不合法：须以字母开头，只能包含字母、数字和下划线，且不超过%s个字符。",
                "DataModelUtils_0", BOS_DATAMODEL_PLUGIN, fieldCaption, value, maxLength));
        }
        return result;
    }

    /**
     * The value a rejected edit rolls back to, made from the old value by the same rule: its
     * characters other than letters, digits and underscores and any leading ones other than
     * letters removed, cut to 50 characters for a key or 30 for a name. A blank old value gives
     * an empty one.
     */
    public static String checkNumberAndReturnValue(String oldValue, boolean isKey) {
        String value = oldValue == null ? "" : oldValue.replaceAll("[^A-Za-z0-9_]", "").replaceFirst("^[^A-Za-z]+", "");
        int maxLength = isKey ? KEY_LENGTH : NAME_LENGTH;
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
