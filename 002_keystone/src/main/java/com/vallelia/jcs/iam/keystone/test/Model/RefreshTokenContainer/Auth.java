/*
 * Models an auth element for JAXB that wraps a single Identity, which JAXB reads and writes
 * through the public getter and setter.
 */
package com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Auth {

	Identity identity;	

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public Auth(Identity identity) {
		super();
		this.identity = identity;
	}	
	
	/**
	 * JAXB needs this no-argument constructor to create the object before it sets identity.
	 */
	public Auth() {
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Auth [identity=").append(identity).append("]");
		return builder.toString();
	}
}
