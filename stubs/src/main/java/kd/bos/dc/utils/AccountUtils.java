// Stands in for the platform's account directory: the accounts listed in dc.accounts as tenantId:accountId, comma separated.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String entry : System.getProperty("dc.accounts", "").split(",")) {
            String[] ids = entry.trim().split(":");
            if (ids.length == 2) {
                accounts.add(new Account(ids[0], ids[1]));
            }
        }
        return accounts;
    }

    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }
}
