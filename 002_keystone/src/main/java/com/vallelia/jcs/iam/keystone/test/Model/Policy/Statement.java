/*
 * Used both for building policies and for reading them: the full constructor builds statements,
 * while the no-argument constructor and the setters let Jackson fill one from server JSON. When
 * writing, NON_NULL leaves out a null action list, resource list or effect.
 */
package com.vallelia.jcs.iam.keystone.test.Model.Policy;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/*
 * A statement of a user based policy: {"action":[..],"resource":[..],"effect":"allow"|"deny"}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Statement {

	List<String> action;
	List<String> resource;
	Effect effect;

	public Statement(List<String> action, List<String> resource, Effect effect) {
		super();
		this.action = action;
		this.resource = resource;
		this.effect = effect;
	}

	public Statement() {
		super();
	}

	public List<String> getAction() {
		return action;
	}

	public void setAction(List<String> action) {
		this.action = action;
	}

	public List<String> getResource() {
		return resource;
	}

	public void setResource(List<String> resource) {
		this.resource = resource;
	}

	public Effect getEffect() {
		return effect;
	}

	public void setEffect(Effect effect) {
		this.effect = effect;
	}

	@Override
	public String toString() {
		return "Statement [action=" + action + ", resource=" + resource + ", effect=" + effect + "]";
	}
}
