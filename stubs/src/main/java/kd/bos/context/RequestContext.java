// Stands in for the platform's request context: the tenant, account and user agent of the current thread.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userAgent;

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
