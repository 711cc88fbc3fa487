package iamstub;

/** Stand-in for the JCS IAM server (placeholder, being written). */
public class IamServerStub {
	public static void main(String[] args) {
	}
}
