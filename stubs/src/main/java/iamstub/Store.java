// Stand-in for the JCS IAM server: the in-memory state (accounts, users, credentials, groups, policies, tokens).
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state of one stand-in server. Every request runs under the server's lock (see IamServerStub.dispatch),
 * so nothing here needs its own synchronisation.
 */
public final class Store
{
	public static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;

	public static final class Account
	{
		public String id;
		public String name;
		public String type;          // ca, console, csa, isa
		public String billingType;   // internal, external (null for provisioned accounts)
		public String rootUserId;
		public String createdBy;     // account id of the creator (null when provisioned)
		public long created = System.currentTimeMillis();
	}

	public static final class User
	{
		public String id;
		public String accountId;
		public String name;          // the root user's name is the account name
		public String password;      // clear text (memory only)
		public String email;
		public boolean root;
		public boolean enabled = true;
		public String expiry;        // null: never
		public long created = System.currentTimeMillis();
	}

	public static final class Credential
	{
		public String id;            // hex SHA-256 of the access key
		public String userId;
		public String accountId;
		public String access;
		public String secret;
		public String type = "ec2";
		public long created = System.currentTimeMillis();
	}

	public static final class Group
	{
		public String id;
		public String accountId;
		public String name;
		public String description;
		public final Set<String> members = new LinkedHashSet<String>();   // user ids
		public long created = System.currentTimeMillis();
	}

	/** User-based policy (UBP): attached to users and groups of its account. */
	public static final class Policy
	{
		public String id;
		public String accountId;
		public String name;
		public String documentText;  // PolicyDocument as sent
		public JsonNode document;    // parsed PolicyDocument
		public long created = System.currentTimeMillis();
		public final Set<String> users = new LinkedHashSet<String>();     // user ids
		public final Set<String> groups = new LinkedHashSet<String>();    // group ids
	}

	/** Resource-based policy (RBP): attached to resources (JRNs) of its account. */
	public static final class ResourcePolicy
	{
		public String id;
		public String accountId;
		public String name;
		public String documentText;
		public JsonNode document;
		public long created = System.currentTimeMillis();
		public final List<String> resources = new ArrayList<String>();    // attached resource JRNs
	}

	public static final class Token
	{
		public String id;            // 32 lower-case hex
		public String userId;
		public String accountId;
		public String method;        // password, token, ec2, ...
		public String chain;         // id of the token first issued in its re-issue chain (its own id if not re-issued)
		public long issued = System.currentTimeMillis();
		public long expires;

		public boolean live() { return System.currentTimeMillis() < expires; }
	}

	/** Presigned URL token (get-presigned-url-token / url-auth) or preauth token (preauth-token / preauth-token-auth). */
	public static final class GrantToken
	{
		public String id;
		public String userId;        // creator
		public String accountId;
		public String action;
		public String resource;
		public String object;        // object_name of a URL token, object_id of a preauth token
		public long issued = System.currentTimeMillis();
		public long expires;         // Long.MAX_VALUE when no duration was given

		public boolean live() { return System.currentTimeMillis() < expires; }
	}

	// Insertion-ordered maps keyed by id
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Credential> credentials = new LinkedHashMap<String, Credential>();
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	public final Map<String, Policy> policies = new LinkedHashMap<String, Policy>();
	public final Map<String, ResourcePolicy> resourcePolicies = new LinkedHashMap<String, ResourcePolicy>();
	public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	public final Map<String, GrantToken> urlTokens = new LinkedHashMap<String, GrantToken>();
	public final Map<String, GrantToken> preauthTokens = new LinkedHashMap<String, GrantToken>();

	private final SecureRandom random = new SecureRandom();

	// ---------------------------------------------------------------- ids

	/** 12 decimal digits, not yet used as an account or user id. */
	public String newId12() {
		while (true) {
			StringBuilder sb = new StringBuilder();
			sb.append((char) ('1' + random.nextInt(9)));
			for (int i = 1; i < 12; i++)
				sb.append((char) ('0' + random.nextInt(10)));
			String id = sb.toString();
			if (!accounts.containsKey(id) && !users.containsKey(id))
				return id;
		}
	}

	/** 32 lower-case hex chars (tokens, keys, group/policy ids). */
	public String newHex32() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public static String sha256Hex(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- accounts and users

	public Account account(String id) {
		return id == null ? null : accounts.get(id);
	}

	public Account accountByName(String name) {
		for (Account a : accounts.values())
			if (a.name.equals(name))
				return a;
		return null;
	}

	/** Creates an account with its root user (name = account name). */
	public Account addAccount(String id, String name, String type, String billingType, String rootUserId, String password, String email, String createdBy) {
		Account a = new Account();
		a.id = id == null ? newId12() : id;
		a.name = name;
		a.type = type;
		a.billingType = billingType;
		a.createdBy = createdBy;
		accounts.put(a.id, a);
		User root = addUser(a.id, rootUserId, name, password, email, true);
		a.rootUserId = root.id;
		return a;
	}

	public User user(String id) {
		return id == null ? null : users.get(id);
	}

	public User rootOf(Account a) {
		return users.get(a.rootUserId);
	}

	/** Root user of the account or IAM user of that name. */
	public User userByName(String accountId, String name) {
		Account a = account(accountId);
		if (a == null || name == null)
			return null;
		if (a.name.equals(name))
			return rootOf(a);
		for (User u : users.values())
			if (!u.root && u.accountId.equals(accountId) && u.name.equals(name))
				return u;
		return null;
	}

	public User addUser(String accountId, String id, String name, String password, String email, boolean root) {
		User u = new User();
		u.id = id == null ? newId12() : id;
		u.accountId = accountId;
		u.name = name;
		u.password = password;
		u.email = email;
		u.root = root;
		users.put(u.id, u);
		return u;
	}

	/** IAM users (not the root user) of an account. */
	public List<User> iamUsersOf(String accountId) {
		List<User> l = new ArrayList<User>();
		for (User u : users.values())
			if (!u.root && u.accountId.equals(accountId))
				l.add(u);
		return l;
	}

	/** Removes the user with its credentials, tokens, group memberships, policy attachments and url/preauth tokens. */
	public void deleteUser(User u) {
		users.remove(u.id);
		credentials.values().removeIf(c -> c.userId.equals(u.id));
		tokens.values().removeIf(t -> t.userId.equals(u.id));
		urlTokens.values().removeIf(t -> t.userId.equals(u.id));
		preauthTokens.values().removeIf(t -> t.userId.equals(u.id));
		for (Group g : groups.values())
			g.members.remove(u.id);
		for (Policy p : policies.values())
			p.users.remove(u.id);
	}

	// ---------------------------------------------------------------- credentials

	public Credential addCredential(User u, String access, String secret) {
		Credential c = new Credential();
		c.access = access == null ? newHex32() : access;
		c.secret = secret == null ? newHex32() : secret;
		c.id = sha256Hex(c.access);
		c.userId = u.id;
		c.accountId = u.accountId;
		credentials.put(c.id, c);
		return c;
	}

	public Credential credentialByAccess(String access) {
		if (access == null)
			return null;
		Credential c = credentials.get(sha256Hex(access));
		return c != null && c.access.equals(access) ? c : null;
	}

	public List<Credential> credentialsOf(String userId) {
		List<Credential> l = new ArrayList<Credential>();
		for (Credential c : credentials.values())
			if (c.userId.equals(userId))
				l.add(c);
		return l;
	}

	// ---------------------------------------------------------------- groups

	public Group group(String id) {
		return id == null ? null : groups.get(id);
	}

	public Group groupByName(String accountId, String name) {
		for (Group g : groups.values())
			if (g.accountId.equals(accountId) && g.name.equals(name))
				return g;
		return null;
	}

	public List<Group> groupsOf(String accountId) {
		List<Group> l = new ArrayList<Group>();
		for (Group g : groups.values())
			if (g.accountId.equals(accountId))
				l.add(g);
		return l;
	}

	public List<Group> groupsForUser(String userId) {
		List<Group> l = new ArrayList<Group>();
		for (Group g : groups.values())
			if (g.members.contains(userId))
				l.add(g);
		return l;
	}

	public void deleteGroup(Group g) {
		groups.remove(g.id);
		for (Policy p : policies.values())
			p.groups.remove(g.id);
	}

	// ---------------------------------------------------------------- tokens

	public Token issueToken(User u, String method) {
		Token t = new Token();
		t.id = newHex32();
		t.userId = u.id;
		t.accountId = u.accountId;
		t.method = method;
		t.chain = t.id;
		t.expires = t.issued + TOKEN_LIFETIME_MS;
		tokens.put(t.id, t);
		return t;
	}

	/** The token if it exists, has not expired and its user still exists; else null. */
	public Token liveToken(String id) {
		if (id == null)
			return null;
		Token t = tokens.get(id);
		if (t == null)
			return null;
		if (!t.live()) {
			tokens.remove(id);
			return null;
		}
		if (!users.containsKey(t.userId))
			return null;
		return t;
	}
}
