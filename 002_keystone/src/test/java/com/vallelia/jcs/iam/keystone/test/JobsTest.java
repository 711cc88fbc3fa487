package com.vallelia.jcs.iam.keystone.test;

import static com.vallelia.jcs.iam.keystone.test.StandIn.LOAD;
import static com.vallelia.jcs.iam.keystone.test.StandIn.START;
import static com.vallelia.jcs.iam.keystone.test.StandIn.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The four jobs, each through its real start, against the stand-in. */
public class JobsTest {
	/**
	 * Each group must appear as STARTING:<name> and <name>:PASS in the output.
	 */
	static final String[] GROUPS = { "TestResetPassword", "TestAccountToken", "TestCredential", "SignAuth", "TestS3Auth",
			"TestTokenAuth", "TestPreSignedUrl", "TestPreAuthToken", "TestIamUsers", "TestGroups", "TestPolicy",
			"TestResourceBasedPolicy", "Direct" };

	StandIn iam;

	@Before
	public void start() throws Exception {
		iam = new StandIn();
	}

	@After
	public void stop() {
		iam.stop();
	}

	@Test
	public void functionalSuiteAllPasses() throws Exception {
		// Arguments are positional. "all" runs every group, and the run must exit 0 with no :FAIL
		// line.
		StandIn.Run r = run(START, "C", "localhost", iam.port, "1", "0", "N", "Y", "N", "7000", "all");
		assertEquals(r.tail(), 0, r.exit);
		assertTrue(r.tail(), !r.out.contains(":FAIL"));
		for (String g : GROUPS)
			assertTrue(g, r.out.contains("STARTING:" + g) && r.out.contains(g + ":PASS"));
		// account 1 is created with the console token just re-issued
		Matcher m = Pattern.compile("(?i)\"methods\":\\[\"token\"\\][\\s\\S]*?X-subject-token:(\\w+)[\\s\\S]*?Action:CreateAccount[\\s\\S]*?X-Auth-Token:(\\w+)_").matcher(r.out);
		assertTrue(m.find());
		assertEquals(m.group(1), m.group(2));
		// after its password change, IAM user 0 asks for a token with its own name
		assertTrue(Pattern.compile("Create token for iam user 0\\s[^{]*\\{[^\\n]*\"name\":\"[^\"]*-iam\\d+-0\"").matcher(r.out).find());
		// preauth tokens are also used with the resource's account in another form than at their creation
		m = Pattern.compile("Body:\\{\"resource\":\"(jrn:jcs:dss:\\d*):[\\s\\S]*?preauth-token-auth RequestType[\\s\\S]*?\"resource\":\"(jrn:jcs:dss:\\d*):").matcher(r.out);
		// At least one pair must differ. The account part may be empty, since \d* allows no
		// digits.
		boolean mixed = false;
		while (m.find())
			mixed |= !m.group(1).equals(m.group(2));
		assertTrue(mixed);
	}

	/** Accounts of type ca through a console account: each printed, held by the stand-in with the printed password. */
	@Test
	public void createCustomerAccounts() throws Exception {
		StandIn.Run r = run(START, "C", "localhost", iam.port, "N", "1", "CreateCustomerAccounts", "acme", "1", "2", "0", "Y");
		assertCreated(r, "acme0001", "acme0002", "ca");
	}

	/** Accounts of type console through the isa account at CredId. */
	@Test
	public void createConsoleAccountThroughIsa() throws Exception {
		StandIn.Run r = run(START, "C", "localhost", iam.port, "N", "0", "CreateCustomerAccounts", "cons", "1", "1", "1", "N");
		assertCreated(r, "cons", "console");
	}

	/**
	 * The last argument is the expected type and the rest are the names in printing order. Every
	 * printed password must log in with 201.
	 */
	private void assertCreated(StandIn.Run r, String... namesThenType) throws Exception {
		Matcher m = Pattern.compile("New Account : Id:(\\S+) +Name:(\\S+) +Password:(\\S+) +Type:(\\S+)").matcher(r.out);
		int n = 0;
		for (; m.find(); n++) {
			assertEquals(namesThenType[n], m.group(2));
			assertEquals(namesThenType[namesThenType.length - 1], m.group(4));
			assertEquals("201", iam.login(m.group(1), m.group(2), m.group(3))[0]);
		}
		// Exactly one printed account per expected name.
		assertEquals(r.tail(), namesThenType.length - 1, n);
	}

	/** The joined token printed is accepted as user_console: the caller is the customer account. */
	@Test
	public void createToken() throws Exception {
		StandIn.Run r = run(START, "CreateToken", "C", "localhost", iam.port, "N", "123456789013", "console_acc02@example.com",
				"Console@1302", "3f6b1c2a9d8e4f70a1b2c3d4e5f60702", "9a8b7c6d5e4f30211f2e3d4c5b6a7902", "012345678901",
				"customeracc03", "Customer@0103");
		assertEquals(r.tail(), 0, r.exit);
		// The printed token is two lowercase hex parts joined by "_".
		Matcher m = Pattern.compile("Token : ([0-9a-f]+_[0-9a-f]+)").matcher(r.out);
		assertTrue(r.tail(), m.find());
		String[] v = iam.http("GET", "/v3/auth/tokens", m.group(1), null);
		assertEquals(v[2], "200", v[0]);
		assertTrue(v[2], v[2].contains("\"user_id\":\"010000000023\""));
	}

	/** Exactly the requested number of requests over the threads, then the KPI table. */
	@Test
	public void loadTest() throws Exception {
		StandIn.Run r = run(LOAD, "localhost", iam.port, "N", "2", "3", "20");
		assertEquals(r.tail(), 0, r.exit);
		// One KPI row per API: three rows whose counts add up to the 20 requests.
		Matcher m = Pattern.compile("(?m)^API:(\\S+) +API:(\\S+) +Count:(\\d+) +AvgMilliSec/Req:\\d+ +Min:\\d+ +Max:\\d+").matcher(r.out);
		int sum = 0, apis = 0;
		for (; m.find(); apis++)
			sum += Integer.parseInt(m.group(3));
		assertEquals(r.tail(), 3, apis);
		assertEquals(20, sum);
		assertTrue(r.out.contains("NoOfRequest:20"));
		// Any nonzero failed count fails the test. No failed line at all passes.
		assertTrue(r.tail(), !Pattern.compile("failed:[1-9]").matcher(r.out).find());
	}
}
