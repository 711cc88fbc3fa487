/*
 * Abstract base for tests: each subclass supplies a name and an Execute method that returns a
 * boolean.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

public abstract class TestBase {

	public abstract String getName();

	public abstract boolean Execute();

}
