// Stand-in for the JCS IAM server: the accounts provisioned at start (the client's TestRootAccount table).
package iamstub;

/** Same values as 002_keystone's TestRootAccount: console accounts, isa accounts, existing customer roots. */
final class Provision
{
	private Provision() {}

	/** { account id, root user id, account name, password, access key, secret key, account type } */
	static final String[][] ACCOUNTS = {
		// TestRootAccount.consoleAcc
		{ "123456789012", "100000000001", "console_acc01@example.com", "Console@1201", "3f6b1c2a9d8e4f70a1b2c3d4e5f60701", "9a8b7c6d5e4f30211f2e3d4c5b6a7901", "console" },
		{ "123456789013", "100000000002", "console_acc02@example.com", "Console@1302", "3f6b1c2a9d8e4f70a1b2c3d4e5f60702", "9a8b7c6d5e4f30211f2e3d4c5b6a7902", "console" },
		{ "123456789014", "100000000003", "console_acc03@example.com", "Console@1403", "3f6b1c2a9d8e4f70a1b2c3d4e5f60703", "9a8b7c6d5e4f30211f2e3d4c5b6a7903", "console" },
		// TestRootAccount.isaSpecialAcc
		{ "555500000001", "100000000011", "isa_acc01@example.com", "IsaAcc@5501", "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e11", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d511", "isa" },
		{ "555500000002", "100000000012", "isa_acc02@example.com", "IsaAcc@5502", "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e12", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d512", "isa" },
		{ "555500000003", "100000000013", "isa_acc03@example.com", "IsaAcc@5503", "7c1d2e3f4a5b6c7d8e9f0a1b2c3d4e13", "b1c2d3e4f5a6b7c8d9e0f1a2b3c4d513", "isa" },
		// TestRootAccount.listRootAccCred
		{ "987654321012", "100000000021", "customeracc01", "Customer@9801", "e4f5a6b7c8d9e0f1a2b3c4d5e6f70821", "0f1e2d3c4b5a69788796a5b4c3d2e121", "ca" },
		{ "987654321013", "100000000022", "customeracc02", "Customer@9802", "e4f5a6b7c8d9e0f1a2b3c4d5e6f70822", "0f1e2d3c4b5a69788796a5b4c3d2e122", "ca" },
		{ "012345678901", "010000000023", "customeracc03", "Customer@0103", "e4f5a6b7c8d9e0f1a2b3c4d5e6f70823", "0f1e2d3c4b5a69788796a5b4c3d2e123", "ca" },
	};

	static void provision(Store store) {
		for (String[] a : ACCOUNTS) {
			Store.Account acc = store.addAccount(a[0], a[2], a[6], null, a[1], a[3], null, null);
			store.addCredential(store.rootOf(acc), a[4], a[5]);
		}
	}
}
