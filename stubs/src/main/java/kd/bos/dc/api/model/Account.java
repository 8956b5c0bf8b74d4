// Stands in for the platform's account model: an account and the tenant it belongs to.
package kd.bos.dc.api.model;

public class Account {

    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
