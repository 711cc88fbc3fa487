package com.vallelia.jcs.iam.keystone.test;

import static com.vallelia.jcs.iam.keystone.test.StandIn.START;
import static com.vallelia.jcs.iam.keystone.test.StandIn.run;
import static com.vallelia.jcs.iam.keystone.test.StandIn.runWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules and error paths the jobs rest on. */
public class RulesTest {
	StandIn iam;

	@Before
	public void start() throws Exception {
		iam = new StandIn();
	}

	@After
	public void stop() {
		iam.stop();
	}

	/** A selected group that fails ends the suite with 1; "-name" leaves that group out. */
	@Test
	public void failingGroupExitsOneAndMinusNameLeavesItOut() throws Exception {
		// customeracc02 (existing account at CredId 1) gets another password from the console account
		String console = iam.login("123456789012", "console_acc01@example.com", "Console@1201")[1];
		assertEquals("204", iam.http("GET", "/v3/?Action=ResetPassword&AccountId=987654321013&Password=Changed%40123", console, null)[0]);

		// With that password changed, the selected group must fail and the suite exit 1.
		StandIn.Run r = run(START, "C", "localhost", iam.port, "1", "1", "N", "N", "N", "7000", "accounttoken");
		assertEquals(r.tail(), 1, r.exit);
		assertTrue(r.tail(), r.out.contains("TestAccountToken:FAIL"));

		// A later "-accounttoken" removes the group selected before it, so nothing starts and the
		// exit is 0.
		r = run(START, "C", "localhost", iam.port, "1", "1", "N", "N", "N", "7000", "accounttoken", "-accounttoken");
		assertEquals(r.tail(), 0, r.exit);
		assertFalse(r.tail(), r.out.contains("STARTING:TestAccountToken"));
	}

	@Test
	public void usageWithoutArgumentsExitsOne() throws Exception {
		// No arguments, and CreateToken without its arguments, both print usage and exit 1.
		StandIn.Run r = run(START);
		assertEquals(1, r.exit);
		assertTrue(r.tail(), r.out.contains("Usage:"));
		r = run(START, "CreateToken");
		assertEquals(1, r.exit);
		assertTrue(r.tail(), r.out.contains("Usage:"));
	}

	/** A CredId past the accounts table ends with "Invalid credential id" and exit 1, with new accounts and without. */
	@Test
	public void invalidCredIdExitsOne() throws Exception {
		// This must hold whether new accounts are created first or not, and without a stack trace.
		for (String createNew : new String[] { "Y", "N" }) {
			StandIn.Run r = run(START, "C", "localhost", iam.port, "1", "9", "N", createNew, "N", "7001", "accounttoken");
			assertEquals(r.tail(), 1, r.exit);
			assertTrue(r.tail(), r.out.contains("Invalid credential id"));
			assertFalse(r.tail(), r.out.contains("Exception"));
		}
	}

	@Test
	public void createTokenWithWrongPasswordExitsOne() throws Exception {
		// Only the last password is wrong, so no token line may be printed.
		StandIn.Run r = run(START, "CreateToken", "C", "localhost", iam.port, "N", "123456789012", "console_acc01@example.com",
				"Console@1201", "3f6b1c2a9d8e4f70a1b2c3d4e5f60701", "9a8b7c6d5e4f30211f2e3d4c5b6a7901", "987654321012",
				"customeracc01", "Wrong@9801");
		assertEquals(r.tail(), 1, r.exit);
		assertFalse(r.tail(), Pattern.compile("Token : [0-9a-f]+_").matcher(r.out).find());
	}

	/** Account types other than ca and console are refused before any request. */
	@Test
	public void createCustomerAccountsRefusesOtherType() throws Exception {
		StandIn.Run r = run(START, "C", "localhost", iam.port, "N", "0", "CreateCustomerAccounts", "csa", "1", "1", "2", "Y");
		assertTrue(r.tail(), r.out.contains("Invalid AccountType : csa"));
		// No Url: line shows the type is refused before any request is sent.
		assertFalse(r.tail(), r.out.contains("Url:"));
	}

	/** secure Y: every request over HTTPS (each query parameter once), trusted through the JVM's trust store. */
	@Test
	public void secureModeRunsOverHttps() throws Exception {
		File keystore = File.createTempFile("iam", ".p12");
		// keytool needs the path free, because an existing empty file is not a valid keystore.
		keystore.delete();
		// SAN dns:localhost lets HTTPS hostname checks for localhost pass.
		Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "iam", "-keyalg", "RSA",
				"-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, k.waitFor());
		StandIn https = new StandIn(keystore.getPath());
		try {
			// Only the child JVM trusts the certificate, through the trust store properties.
			StandIn.Run r = runWith(new String[] { "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit" },
					START, "C", "localhost", https.port, "1", "0", "Y", "N", "N", "7000", "accounttoken", "iamuser");
			assertEquals(r.tail(), 0, r.exit);
			assertTrue(r.tail(), r.out.contains("TestIamUsers:PASS"));
		} finally {
			https.stop();
			keystore.delete();
		}
	}
}
