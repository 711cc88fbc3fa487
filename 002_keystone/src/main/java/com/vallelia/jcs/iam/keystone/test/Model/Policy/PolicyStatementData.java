/*
 * Value holder for one statement to grant: service type, resource type, resource name, action
 * type, effect and account id. Values are set once in the constructor and read through getters;
 * there are no setters or JSON annotations.
 */
package com.vallelia.jcs.iam.keystone.test.Model.Policy;

/*
 * What one statement of a user based policy grants: action jrn:jcs:<service>:<action> on resource
 * jrn:jcs:<service>:<accountId>:<resourceType>:<resourceName>, with the given effect.
 */

public class PolicyStatementData {

	ServiceType serviceType;
	ResourceType resourceType;
	String resourceName;
	ActionType actionType;
	Effect effect;
	String accountId;

	/**
	 * resourceName and accountId are both Strings, so passing them in the wrong order compiles;
	 * the order must follow this parameter list.
	 */
	public PolicyStatementData(ServiceType serviceType, ResourceType resourceType, String resourceName,
			ActionType actionType, Effect effect, String accountId) {
		super();
		this.serviceType = serviceType;
		this.resourceType = resourceType;
		this.resourceName = resourceName;
		this.actionType = actionType;
		this.effect = effect;
		this.accountId = accountId;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public Effect getEffect() {
		return effect;
	}

	public String getAccountId() {
		return accountId;
	}

	@Override
	public String toString() {
		return "PolicyStatementData [serviceType=" + serviceType + ", resourceType=" + resourceType
				+ ", resourceName=" + resourceName + ", actionType=" + actionType + ", effect=" + effect
				+ ", accountId=" + accountId + "]";
	}
}
