/*
 * Integration test against a live MariaDB database. It applies the schema, loads the catalogue
 * twice and checks that the tables hold each distinct entry of Config.svc_rsc_action_map exactly
 * once. It then reads an action back by name and by id, and resolves an action/resource-type pair
 * using the lists filled by the first load. Finally it checks that resource types with the same
 * name stay apart per service.
 */
package com.vallelia.jcs.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

// Runs the example's path against MariaDB (iam.db.url / iam.db.user / iam.db.password, defaults as the example's)
public class CatalogueExampleTest {
    @Test
    public void loadsConfigAndReadsItBack() throws Exception {
        try (Connection connection = DriverManager.getConnection(
                System.getProperty("iam.db.url", "jdbc:mariadb://localhost:3306/iam"),
                System.getProperty("iam.db.user", "iam"), System.getProperty("iam.db.password", "iam"))) {
            CatalogueExample.applySchema(connection);
            List<Action> actions = new ArrayList<>();
            List<ResourceType> resourceTypes = new ArrayList<>();
            // The first load fills actions and resourceTypes, which the pair lookup needs later.
            // The second load uses throwaway lists and must add no rows.
            CatalogueExample.load(connection, actions, resourceTypes, new ArrayList<>());
            CatalogueExample.load(connection, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

            // each action and resource type (per service) once, each pair once, also after a second load
            Set<String> a = new HashSet<>(), r = new HashSet<>(), p = new HashSet<>();
            // Each row is service, resource type, action. A row such as ("compute", "KeyPair",
            // "jrn:jcs:compute:RunInstances") adds "compute jrn:jcs:compute:RunInstances" to a and
            // "compute KeyPair" to r, and the sets drop rows repeated across the map.
            for (String[] row : Config.svc_rsc_action_map) {
                a.add(row[0] + " " + row[2]);
                r.add(row[0] + " " + row[1]);
                p.add(String.join(" ", row));
            }
            assertEquals(a.size(), count(connection, "action"));
            assertEquals(r.size(), count(connection, "resource_type"));
            assertEquals(p.size(), count(connection, "action_resource_type_mapping"));

            // Looking up by name and then by the returned id checks that both queries reach the
            // same row.
            Action byName = new Action().getActionByNameAndServiceTypeInDB(connection, "jrn:jcs:compute:RunInstances", "compute");
            Action byId = new Action().getActionByIdInDB(connection, byName.getId());
            assertEquals("jrn:jcs:compute:RunInstances", byId.getAction_name());
            assertEquals("compute", byId.getService_type());

            ResourceType keyPair = new ResourceType().getResourceTypeByNameAndServiceTypeInDB(connection, "KeyPair", "compute");
            ActionResourceTypePair pair = ActionResourceTypePair.getActionResourceTypePairByIdInDB(connection, byId.getId(), keyPair.getId(), actions, resourceTypes);
            assertEquals(byId.getId(), pair.getAction().getId());
            assertEquals("jrn:jcs:compute:RunInstances", pair.getAction().getAction_name());
            assertEquals("KeyPair", pair.getResourceType().getResource_type_name());
            assertEquals("compute", pair.getResourceType().getService_type());

            // a pair not in Config is not found; a resource type name is kept apart per service
            ResourceType instance = new ResourceType().getResourceTypeByNameAndServiceTypeInDB(connection, "Instance", "compute");
            assertNull(ActionResourceTypePair.getActionResourceTypePairByIdInDB(connection, byId.getId(), instance.getId(), actions, resourceTypes));
            assertNotEquals(new ResourceType().getResourceTypeByNameAndServiceTypeInDB(connection, "Volume", "sbs").getId(),
                    new ResourceType().getResourceTypeByNameAndServiceTypeInDB(connection, "Volume", "compute").getId());
        }
    }

    private static int count(Connection connection, String table) throws Exception {
        // COUNT(*) always yields one row, so a single next() is enough. The table name is
        // concatenated into the query and is only given the fixed names above.
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
