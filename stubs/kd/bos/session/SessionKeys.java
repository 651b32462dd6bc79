/*
 * Stand-in for the platform's session keys: a session belongs to an account when the request
 * carries a tenant (setting kd.tenant.id).
 */
package kd.bos.session;

import kd.bos.dataentity.utils.StringUtils;

public class SessionKeys {

    public static boolean isAccountSession(String tenantId) {
        return StringUtils.isNotBlank(tenantId);
    }
}
