/*
 * Stand-in for the platform's request context: the tenant and account of the current request come
 * from the settings kd.tenant.id and kd.account.id (none by default).
 */
package kd.bos.context;

import kd.bos.stub.Settings;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getTenantId() {
        return Settings.get("kd.tenant.id", null);
    }

    public String getAccountId() {
        return Settings.get("kd.account.id", null);
    }
}
