/*
 * Stand-in for the platform's request timeout context. One request runs at a time here, so the
 * context is kept per thread; nothing cuts a request short in this stand-in.
 */
package kd.bos.context;

public class RequestTimeoutContext {

    private static final ThreadLocal<RequestTimeoutContext> CURRENT = ThreadLocal.withInitial(RequestTimeoutContext::new);

    private boolean automaticTimeout = true;
    private long timeout = 60000L;

    public static RequestTimeoutContext get() {
        return CURRENT.get();
    }

    public boolean isAutomaticTimeout() {
        return automaticTimeout;
    }

    public void setAutomaticTimeout(boolean automaticTimeout) {
        this.automaticTimeout = automaticTimeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
