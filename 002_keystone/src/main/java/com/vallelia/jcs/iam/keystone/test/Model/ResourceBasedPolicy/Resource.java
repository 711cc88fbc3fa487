/*
 * Wraps the list of resource strings under a single "resource" key. With no NON_NULL annotation, a
 * null list is written as "resource":null. toJson logs any JsonProcessingException and returns
 * null.
 */
package com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.util.List;

/*
 * The resources a resource based policy is attached to / detached from (Resource parameter):
 * {"resource":["jrn:jcs:dss:<acc>:Bucket:<name>", ..]}
 */

public class Resource {

	List<String> resource;

	public Resource(List<String> resource) {
		super();
		this.resource = resource;
	}

	public List<String> getResource() {
		return resource;
	}

	public String toJson() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Log.logStackTrace(e);
			return null;
		}
	}

	@Override
	public String toString() {
		return "Resource [resource=" + resource + "]";
	}
}
