/*
 * Links an Action to a ResourceType, mirroring rows of `action_resource_type_mapping`, which
 * stores only the two ids. Loading a row reads those ids, then resolves each through
 * Action.getActionByIdInDB and ResourceType.getResourceTypeByIdInDB. One lookup therefore runs
 * three queries on the same connection. Creating a row writes the raw ids as given, with no check
 * that either referenced row exists. The static list finder does the same match in memory on the
 * nested objects' ids.
 */
package com.vallelia.jcs.iam;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ActionResourceTypePair {
    Action action;
    ResourceType resourceType;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        return "ActionResourceTypePair [action=" + action + ", resourceType=" + resourceType + "]";
    }

    public ActionResourceTypePair(Action action, ResourceType resourceType) {
        this.action = action;
        this.resourceType = resourceType;
    }

    public ActionResourceTypePair() {
    }

    /**
     * Matches on the action's id and the resource type's id (resourceId is compared with
     * ResourceType.getId()) and returns the first match or null. Every pair in the list must have
     * a non-null action and resourceType, or the scan throws NullPointerException.
     */
    static public ActionResourceTypePair getActionResourceTypePairByActionIdAndResourceId(List<ActionResourceTypePair> listActionResourceTypePair,String actionId,String resourceId) {
        for(ActionResourceTypePair actionResourceTypePair : listActionResourceTypePair) {
            if(actionResourceTypePair.getAction().getId().equals(actionId) && actionResourceTypePair.getResourceType().getId().equals(resourceId)) {
                return actionResourceTypePair;
            }
        }
        return null;
    }

    // Looks up this pair in the database; the result is not used
    void IsInDb(java.sql.Connection connection, List<Action> actionList, List<ResourceType> resourceTypeList) throws SQLException {
        // Both action and resourceType must be set before this call, since their ids are read
        // here.
        ActionResourceTypePair.getActionResourceTypePairByIdInDB(connection,this.action.getId(),this.resourceType.getId(),actionList,resourceTypeList);
    }

    // Runs the query with the given values bound to its placeholders, in order
    private static ActionResourceTypePair getActionResourceTypePair(java.sql.Connection connection, String query, List<Action> actionList, List<ResourceType> resourceTypeList, String... params)
            throws SQLException {
        PreparedStatement st = connection.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            // Values bind in the order given, so the caller passes the action id first and the
            // resource type id second.
            st.setString(i + 1, params[i]);
        }
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            String action_id = rs.getString("action_id");
            String resource_type_id = rs.getString("resource_type_id");
            // The result set and statement are closed before the follow-up lookups, which open
            // their own statements on the same connection.
            rs.close();
            st.close();
            // Either lookup returns null when its referenced row is missing. The pair is then
            // built with a null part, which would make the list finder above throw on it.
            Action action = new Action().getActionByIdInDB(connection,action_id);
            ResourceType resourceType = new ResourceType().getResourceTypeByIdInDB(connection,resource_type_id);
            return new ActionResourceTypePair(action,resourceType);
        }
        rs.close();
        st.close();
        return null;
    }

    public static ActionResourceTypePair getActionResourceTypePairByIdInDB(java.sql.Connection connection, String actionId,String resourceTypeId,List<Action> actionList,List<ResourceType> resourceTypeList)
            throws SQLException {
        // Both ids are compared byte-wise, so the match is case-sensitive.
        String query = "SELECT * FROM action_resource_type_mapping where  BINARY action_id=?"+" AND "+" BINARY resource_type_id=?";
        return getActionResourceTypePair(connection,query,actionList,resourceTypeList,actionId,resourceTypeId);
    }

    /**
     * Static and keyed by raw ids, so no Action or ResourceType objects are needed to write a
     * mapping.
     */
    public static void createActionResourceTypePairInDb(java.sql.Connection connection,String action_id,String resource_type_id) throws SQLException {
        String query = " insert into action_resource_type_mapping (action_id, resource_type_id) values (?, ?)";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setString(1, action_id);
        ps.setString(2, resource_type_id);
        ps.execute();
        ps.close();
    }
}
