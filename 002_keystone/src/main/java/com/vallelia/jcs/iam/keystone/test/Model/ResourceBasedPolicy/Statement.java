/*
 * Holds one resource-based policy statement, action strings, principle strings and an Effect,
 * filled by the full constructor or by setters and printed by toString.
 */
package com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy;

import com.vallelia.jcs.iam.keystone.test.Model.Policy.Effect;

import java.util.List;

public class Statement {

	List<String> action;
	Effect effect;
	List<String> principle;
	
	public List<String> getAction() {
		return action;
	}
	
	/**
	 * The list is stored as given, not copied, so later changes by the caller show through the
	 * getter.
	 */
	public void setAction(List<String> action) {
		this.action = action;
	}
	
	public Effect getEffect() {
		return effect;
	}
	
	public void setEffect(Effect effect) {
		this.effect = effect;
	}
	
	public List<String> getPrinciple() {
		return principle;
	}
	
	public void setPrinciple(List<String> principle) {
		this.principle = principle;
	}


	public Statement(List<String> action, Effect effect, List<String> principle) {
		super();
		this.action = action;
		this.effect = effect;
		this.principle = principle;
	}

	/**
	 * Leaves every field null until its setter runs, and toString then prints null for each.
	 */
	public Statement() {
		super();
		
	}

	@Override
	public String toString() {
		return "Statement [action=" + action + ", effect=" + effect
				+ ", principle=" + principle + "]";
	}



}
