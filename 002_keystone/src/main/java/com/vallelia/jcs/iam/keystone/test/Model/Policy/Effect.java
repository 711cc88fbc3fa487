package com.vallelia.jcs.iam.keystone.test.Model.Policy;

/*Effect describes the result evaluation for this statement. 
 */


public enum Effect {
	allow, deny
}
