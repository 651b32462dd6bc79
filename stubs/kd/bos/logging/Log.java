/*
 * Stand-in for the platform's log: lines go to standard error, with {} placeholders filled in turn.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String pattern, Object... args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        System.err.println("INFO " + name + ": " + line.append(pattern.substring(from)));
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable e) {
        error(message + e);
    }
}
