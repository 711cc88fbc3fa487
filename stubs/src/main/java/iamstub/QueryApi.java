// Stand-in for the JCS IAM server: the query API, GET {prefix}?Action=<name>&...
package iamstub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET on "/v3/", "/v3", "/" (or "/v2.0"): authenticates the caller (Auth.caller: signature or token, 401),
 * then runs the handler registered for the Action parameter; no Action or an unknown one is 400.
 * Register with QueryApi.action("CreateUser", UserApi::createUser).
 */
public final class QueryApi
{
	private QueryApi() {}

	/** A handler of one Action, given the authenticated caller. */
	public interface ActionHandler
	{
		void handle(Req r, Caller c) throws Exception;
	}

	private static final Map<String, ActionHandler> actions = new LinkedHashMap<String, ActionHandler>();

	public static synchronized void action(String name, ActionHandler h) {
		actions.put(name, h);
	}

	static void register() {
		IamServerStub.route("GET", "", QueryApi::handle);
	}

	static void handle(Req r) throws Exception {
		Caller c = Auth.caller(r);
		String name = r.param("Action");
		if (name == null || name.isEmpty())
			throw ApiError.badRequest("Missing parameter Action");
		ActionHandler h = actions.get(name);
		if (h == null)
			throw ApiError.badRequest("Unknown Action " + name);
		h.handle(r, c);
	}
}
