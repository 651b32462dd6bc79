package kd.bos.designer.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 分录校验结果: the messages of the rows that failed; success when there are none.
 */
public class ValidatorResult {

    private final List<String> message = new ArrayList<>();

    public boolean isSuccess() {
        return message.isEmpty();
    }

    public List<String> getMessage() {
        return message;
    }
}
