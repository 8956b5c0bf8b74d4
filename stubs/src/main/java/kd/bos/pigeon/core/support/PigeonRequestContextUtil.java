// Stands in for the platform's pigeon context helper: each call makes the thread's current RequestContext.
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

public class PigeonRequestContextUtil {

    public static RequestContext createDbRequestContext(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return rc;
    }

    public static RequestContext createRpcRequestContext() {
        return RequestContext.create(true);
    }

    public static void set(RequestContext rc) {
        RequestContext.set(rc);
    }
}
