/*
 * Holds three fixed, read-only lists of pre-provisioned account credentials that test code picks
 * by index; WorkerThread, for one, calls consoleAcc.get(credId). Each list is an unmodifiable
 * wrapper around its own ArrayList copy, so add, remove or set throws
 * UnsupportedOperationException. Each entry keeps only final fields, so threads can share the
 * lists freely. Each list has three entries, so valid indexes are 0 to 2; any other index makes
 * get throw IndexOutOfBoundsException.
 */
package com.vallelia.jcs.iam.keystone.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pre-provisioned accounts of the test client, indexed by CredId.
 * consoleAcc      : console accounts (create customer accounts, their key encrypts passwords)
 * isaSpecialAcc   : isa accounts (create console accounts)
 * listRootAccCred : existing customer root accounts
 */
public class TestRootAccount
{
    /**
     * Immutable record of one account's ids, name, password and key pair. The constructor stores
     * its arguments as given, with no null or format check. All six parameters are Strings, so
     * arguments passed in the wrong order compile but silently mix up the values.
     */
    public static class AccountCredentials
    {
        private final String accId;
        private final String userId;
        private final String accName;
        private final String password;
        private final String accessKey;
        private final String secretKey;

        public AccountCredentials(String accId, String userId, String accName, String password,
            String accessKey, String secretKey) {
            this.accId = accId;
            this.userId = userId;
            this.accName = accName;
            this.password = password;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        public String getAccId() { return accId; }
        public String getUserId() { return userId; }
        public String getAccName() { return accName; }
        public String getPassword() { return password; }
        public String getAccessKey() { return accessKey; }
        public String getSecretKey() { return secretKey; }
    }

    /**
     * Each entry's arguments follow the constructor's order: account id, user id, name, password,
     * access key, secret key. A thread's credId picks one of these three entries.
     */
    public static final List<AccountCredentials> consoleAcc = Collections.unmodifiableList(new ArrayList<AccountCredentials>(Arrays.asList(
        new AccountCredentials("123456789012", "100000000001", "console_acc01@example.com", "Console@1201",
            "3f6b1c2a9d8e4f70a1b2c3d4e5f60701", "9a8b7c6d5e4f30211f2e3d4c5b6a7901"),
        new AccountCredentials("123456789013", "100000000002", "console_acc02@example.com", "Console@1302",
            "3f6b1c2a9d8e4f70a1b2c3d4e5f60702", "9a8b7c6d5e4f30211f2e3d4c5b6a7902"),
        new AccountCredentials("123456789014", "100000000003", "console_acc03@example.com", "Console@1403",
            "3f6b1c2a9d8e4f70a1b2c3d4e5f60703", "9a8b7c6d5e4f30211f2e3d4c5b6a7903")
    )));

    public static final List<AccountCredentials> isaSpecialAcc = Collections.unmodifiableList(new ArrayList<AccountCredentials>(Arrays.asList(
        new AccountCredentials("555500000001", "100000000011", "isa_acc01@example.com", "IsaAcc@5501",
            "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e11", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d511"),
        new AccountCredentials("555500000002", "100000000012", "isa_acc02@example.com", "IsaAcc@5502",
            "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e12", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d512"),
        new AccountCredentials("555500000003", "100000000013", "isa_acc03@example.com", "IsaAcc@5503",
            "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e13", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d513")
    )));

    /**
     * In the third entry, the account id and the user id both begin with a zero. Keeping them as
     * Strings preserves all 12 digits, which Utility's [0-9]{12} checks for account and user ids
     * require.
     */
    public static final List<AccountCredentials> listRootAccCred = Collections.unmodifiableList(new ArrayList<AccountCredentials>(Arrays.asList(
        new AccountCredentials("987654321012", "100000000021", "customeracc01", "Customer@9801",
            "e4f5a6b7c8d9e0f1a2b3c4d5e6f70821", "0f1e2d3c4b5a69788796a5b4c3d2e121"),
        new AccountCredentials("987654321013", "100000000022", "customeracc02", "Customer@9802",
            "e4f5a6b7c8d9e0f1a2b3c4d5e6f70822", "0f1e2d3c4b5a69788796a5b4c3d2e122"),
        new AccountCredentials("012345678901", "010000000023", "customeracc03", "Customer@0103",
            "e4f5a6b7c8d9e0f1a2b3c4d5e6f70823", "0f1e2d3c4b5a69788796a5b4c3d2e123")
    )));
}
