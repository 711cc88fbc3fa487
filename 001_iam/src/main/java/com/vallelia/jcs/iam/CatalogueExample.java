/*
 * Connects over JDBC using up to three positional arguments, runs schema.sql, then turns each row
 * of Config.svc_rsc_action_map into a resource type, an action and a pair between them, creating
 * only what the database lacks. applySchema must run before load because load queries those tables
 * first. load fills three in-memory lists, one entry per distinct id, and main then walks each
 * list and fetches every entry again by its id to print it. newId supplies the ids of rows that
 * load creates.
 */
package com.vallelia.jcs.iam;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Writes Config's table into the database through Action, ResourceType and ActionResourceTypePair and prints it read back.
// Usage: CatalogueExample [jdbcUrl [user [password]]]
public class CatalogueExample {
    public static void main(String[] args) throws Exception {
        // Arguments are read by position, so giving only a URL keeps the default user and
        // password, and a password can only be given after a user.
        String url = args.length > 0 ? args[0] : "jdbc:mariadb://localhost:3306/iam";
        String user = args.length > 1 ? args[1] : "iam";
        String password = args.length > 2 ? args[2] : "iam";
        // try-with-resources closes the connection once printing ends, and also when a step
        // throws.
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            applySchema(connection);
            List<Action> actions = new ArrayList<>();
            List<ResourceType> resourceTypes = new ArrayList<>();
            List<ActionResourceTypePair> pairs = new ArrayList<>();
            load(connection, actions, resourceTypes, pairs);

            System.out.println("Actions (" + actions.size() + "):");
            for (Action action : actions) {
                // Each action is looked up again by the id held in the list, through a new Action,
                // rather than printing the list entry itself.
                System.out.println(new Action().getActionByIdInDB(connection, action.getId()));
            }
            System.out.println("Resource types (" + resourceTypes.size() + "):");
            for (ResourceType resourceType : resourceTypes) {
                System.out.println(new ResourceType().getResourceTypeByIdInDB(connection, resourceType.getId()));
            }
            System.out.println("Action / resource type pairs (" + pairs.size() + "):");
            for (ActionResourceTypePair pair : pairs) {
                // The pair lookup is given the two loaded lists along with the action id and the
                // resource type id.
                System.out.println(ActionResourceTypePair.getActionResourceTypePairByIdInDB(connection, pair.getAction().getId(), pair.getResourceType().getId(), actions, resourceTypes));
            }
        }
    }

    // Runs each statement of schema.sql (tables are created only when missing)
    public static void applySchema(Connection connection) throws Exception {
        String schema;
        // getResourceAsStream returns null when schema.sql is not on the classpath, and then
        // readAllBytes throws a NullPointerException.
        try (InputStream in = CatalogueExample.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = connection.createStatement()) {
            // The file is cut at every semicolon, so a semicolon inside a literal or a comment in
            // schema.sql would split that statement; pieces that are only whitespace, such as the
            // text after the final semicolon, are skipped.
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    // Writes each action and resource type of Config's table once and each pair once; rows already in the database are kept
    public static void load(Connection connection, List<Action> actions, List<ResourceType> resourceTypes, List<ActionResourceTypePair> pairs) throws SQLException {
        // Each row is read as service type, resource type name and action name, so every row needs
        // at least three elements.
        for (String[] row : Config.svc_rsc_action_map) {
            String service_type = row[0];
            // Looking up by name and service type first makes a second run reuse the stored ids
            // instead of inserting duplicates.
            ResourceType resourceType = new ResourceType().getResourceTypeByNameAndServiceTypeInDB(connection, row[1], service_type);
            if (resourceType == null) {
                resourceType = new ResourceType(newId(), row[1], service_type);
                resourceType.createResourceTypeInDb(connection);
            }
            // The list is checked by id, so rows that share a resource type add it once; for
            // example, two rows with the same service and resource type but different actions add
            // one resource type and two actions.
            if (ResourceType.getResourceTypeByResourceTypeId(resourceTypes, resourceType.getId()) == null) {
                resourceTypes.add(resourceType);
            }
            Action action = new Action().getActionByNameAndServiceTypeInDB(connection, row[2], service_type);
            if (action == null) {
                action = new Action(newId(), row[2], service_type);
                action.createActionInDb(connection);
            }
            if (Action.getActionByActionId(actions, action.getId()) == null) {
                actions.add(action);
            }
            // The database and the in-memory list are checked separately, so a pair already stored
            // is still added to the list for printing.
            if (ActionResourceTypePair.getActionResourceTypePairByIdInDB(connection, action.getId(), resourceType.getId(), actions, resourceTypes) == null) {
                ActionResourceTypePair.createActionResourceTypePairInDb(connection, action.getId(), resourceType.getId());
            }
            if (ActionResourceTypePair.getActionResourceTypePairByActionIdAndResourceId(pairs, action.getId(), resourceType.getId()) == null) {
                pairs.add(new ActionResourceTypePair(action, resourceType));
            }
        }
    }

    /**
     * UUID.toString gives 36 characters with four hyphens, so removing them leaves a 32-character
     * hex id.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
