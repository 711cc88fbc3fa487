/*
 * Holds one IAM action (id, name, service type) and moves it between in-memory lists and the
 * `action` table. The static finders scan a list in order and return the first match or null. The
 * instance methods either insert this object's fields or load one row through a shared helper that
 * binds string values to the query's placeholders in order. The database lookups never read the
 * receiver's fields, so any instance can run them, as `new Action()` does in
 * ActionResourceTypePair.
 */
package com.vallelia.jcs.iam;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class Action {
    String id;
    String action_name;
    String service_type;

    public Action(String id,String action_name,String service_type) {
        this.id = id;
        this.action_name = action_name;
        this.service_type = service_type;
    }

    public Action() {
    }

    public String getId() {
        return id;
    }

    public void  setId(String id) {
        this.id = id;
    }

    public String getAction_name() {
        return action_name;
    }

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    /**
     * Returns the first element whose id equals actionId, or null when none does; an element with
     * a null id throws NullPointerException.
     */
    static public Action getActionByActionId(List<Action> actionList,String actionId) {
        for(Action action : actionList) {
            if(action.getId().equals(actionId)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The id is right-aligned in 32 columns, the name left-aligned in 42 and the service type
        // in 10; longer values are printed in full, not cut.
        return String.format("Action [id= %32s, action_name=%-42s, service_type=%-10s]", id, action_name, service_type);
    }

    /**
     * Both fields must match, so an action with the same name under another service type is
     * skipped.
     */
    static public Action getActionByActionNameAndServiceType(List<Action> actionList,String actionName,String serviceType) {
        for(Action action : actionList) {
            if(action.getAction_name().equals(actionName) && action.getService_type().equals(serviceType)) {
                return action;
            }
        }
        return null;
    }

    public void createActionInDb(java.sql.Connection connection) throws SQLException {
        String query = " insert into action (id, action_name, service_type) values (?, ?, ?)";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setString(1, this.id);
        ps.setString(2, this.action_name);
        ps.setString(3, this.service_type);
        // The statement is closed only after execute returns normally.
        ps.execute();
        ps.close();
    }

    // Runs the query with the given values bound to its placeholders, in order
    private Action getAction(java.sql.Connection connection, String query, String... params)
            throws SQLException {
        PreparedStatement st = connection.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            // JDBC placeholders are numbered from 1, so params ("read", "storage") bind "read" to
            // the first ? and "storage" to the second.
            st.setString(i + 1, params[i]);
        }
        ResultSet rs = st.executeQuery();
        // Only the first row is read; any further matching rows are ignored.
        if (rs.next()) {
            String id = rs.getString("id");
            String action_name = rs.getString("action_name");
            String service_type = rs.getString("service_type");
            rs.close();
            st.close();
            return new Action(id,action_name,service_type);
        }
        rs.close();
        st.close();
        return null;
    }

    /**
     * Uses only the id argument, not this object's own id.
     */
    public Action getActionByIdInDB(java.sql.Connection connection, String id)
            throws SQLException {
        String query = "SELECT * FROM action  where BINARY id=?";
        return getAction(connection,query,id);
    }

    public Action getActionByNameAndServiceTypeInDB(java.sql.Connection connection, String actionName,String serviceType)
            throws SQLException {
        // BINARY makes both comparisons byte-wise, so case counts: "Read" will not match "read".
        String query = "SELECT * FROM action where  BINARY action_name=?"+" AND"+" BINARY service_type=?";
        return getAction(connection,query,actionName,serviceType);
    }
}
