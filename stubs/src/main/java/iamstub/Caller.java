// Stand-in for the JCS IAM server: the authenticated caller of a request.
package iamstub;

/** Who is calling: the user, its account, and how it proved it (a token, or a V2 signature with a credential). */
public final class Caller
{
	public final Store.User user;
	public final Store.Account account;
	public final Store.Token token;          // when authenticated by X-Auth-Token
	public final Store.Token consoleToken;   // the "_<consoleToken>" part of a joined X-Auth-Token, else null
	public final Store.Credential credential; // when authenticated by signature

	Caller(Store.User user, Store.Account account, Store.Token token, Store.Token consoleToken, Store.Credential credential) {
		this.user = user;
		this.account = account;
		this.token = token;
		this.consoleToken = consoleToken;
		this.credential = credential;
	}

	public boolean isRoot() {
		return user.root;
	}

	public boolean isAccountType(String type) {
		return type.equals(account.type);
	}
}
