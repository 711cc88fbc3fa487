// Stand-in for the JCS IAM server: an error reply (status + message), thrown by handlers.
package iamstub;

/** Thrown anywhere in a handler; the router turns it into {"error":{"code":status,"message":..}} with that status. */
public final class ApiError extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	public final int status;

	public ApiError(int status, String message) {
		super(message);
		this.status = status;
	}

	public static ApiError badRequest(String m) { return new ApiError(400, m); }
	public static ApiError unauthorized(String m) { return new ApiError(401, m); }
	public static ApiError forbidden(String m) { return new ApiError(403, m); }
	public static ApiError notFound(String m) { return new ApiError(404, m); }
	public static ApiError conflict(String m) { return new ApiError(409, m); }
}
