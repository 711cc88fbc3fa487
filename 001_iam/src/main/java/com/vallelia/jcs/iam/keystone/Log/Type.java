/*
 * Defines four constants naming log output kinds, with no other behaviour.
 */
package com.vallelia.jcs.iam.keystone.Log;

public enum Type {
	NONE, CONSOLE, FILE, LINUX_CONSOLE
}
