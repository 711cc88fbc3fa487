/*
 * Picks a job from the arguments: CreateToken first passes the rest to Token.Create,
 * CreateCustomerAccounts sixth passes all to Account.Create, otherwise the functional suite runs.
 */
package com.vallelia.jcs.iam.keystone.test;

import com.vallelia.jcs.iam.keystone.test.Tests.FunctionalityTest;

import java.util.Arrays;

public class JcsIamKeystoneTest {
	public static void main(String[] args) {
		if (args.length > 0 && args[0].equals("CreateToken"))
			Token.Create(Arrays.asList(args).subList(1, args.length));
		else if (args.length > 5 && args[5].equals("CreateCustomerAccounts"))
			Account.Create(args);
		else
			FunctionalityTest.run(Arrays.asList(args));
	}
}
