/*
 * Holds one resource type row (id, name, service type) and moves it to and from the resource_type
 * table. Rows are written by createResourceTypeInDb and read back by the two lookups. Both lookups
 * share one private helper that binds the arguments and maps the first row. They ignore the
 * instance's own fields, so callers use a fresh new ResourceType(). An in-memory list can also be
 * searched by id without the database.
 */
package com.vallelia.jcs.iam;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ResourceType {
    String id;
    String resource_type_name;
    String service_type;

    public ResourceType(String id,String resource_type_name,String service_type) {
        this.id = id;
        this.resource_type_name = resource_type_name;
        this.service_type = service_type;
    }

    public ResourceType() {
    }

    public String getId() {
        return id;
    }

    public String getResource_type_name() {
        return resource_type_name;
    }

    public String getService_type() {
        return service_type;
    }

    /**
     * Linear scan that returns the first element whose id equals resourceTypeId, or null when
     * nothing matches or the list is empty. Every element's id must be non-null, since equals is
     * called on it.
     */
    static public ResourceType getResourceTypeByResourceTypeId(List<ResourceType> resourceTypeList,String resourceTypeId) {
        for(ResourceType resourceType : resourceTypeList) {
            if(resourceType.getId().equals(resourceTypeId)) {
                return resourceType;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("ResourceType [id= %32s, resource_type_name=%-14s, service_type=%-10s]", id, resource_type_name, service_type);
    }

    public void createResourceTypeInDb(java.sql.Connection connection) throws SQLException {
        String query = " insert into resource_type (id, resource_type_name, service_type) values (?, ?, ?)";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setString(1, this.id);
        ps.setString(2, this.resource_type_name);
        ps.setString(3, this.service_type);
        ps.execute();
        ps.close();
    }

    // Runs the query with the given values bound to its placeholders, in order
    private ResourceType getResourceType(java.sql.Connection connection, String query, String... params)
            throws SQLException {
        PreparedStatement st = connection.prepareStatement(query);
        // JDBC placeholders count from 1, so params[0] binds to the first ?. For the name lookup
        // that is resource_type_name, then service_type.
        for (int i = 0; i < params.length; i++) {
            st.setString(i + 1, params[i]);
        }
        ResultSet rs = st.executeQuery();
        // Only the first row is mapped, and null means no row matched.
        if (rs.next()) {
            String id = rs.getString("id");
            String resource_type_name = rs.getString("resource_type_name");
            String service_type = rs.getString("service_type");
            rs.close();
            st.close();
            return new ResourceType(id,resource_type_name,service_type);
        }
        rs.close();
        st.close();
        return null;
    }

    public ResourceType getResourceTypeByIdInDB(java.sql.Connection connection, String id)
            throws SQLException {
        // BINARY makes the match exact and case-sensitive, so "keypair" does not find "KeyPair".
        String query = "SELECT * FROM resource_type  where BINARY id=?";
        return getResourceType(connection,query,id);
    }

    public ResourceType getResourceTypeByNameAndServiceTypeInDB(java.sql.Connection connection, String resourceTypeName,String serviceType)
            throws SQLException {
        // A name alone does not identify a row, since "Volume" exists for both sbs and compute
        // with different ids, so both columns must match.
        String query = "SELECT * FROM resource_type where  BINARY resource_type_name=?"+" AND"+" BINARY service_type=?";
        return getResourceType(connection,query,resourceTypeName,serviceType);
    }
}
