CREATE TABLE IF NOT EXISTS action (
    id VARCHAR(64) PRIMARY KEY,
    action_name VARCHAR(255) NOT NULL,
    service_type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS resource_type (
    id VARCHAR(64) PRIMARY KEY,
    resource_type_name VARCHAR(255) NOT NULL,
    service_type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS action_resource_type_mapping (
    action_id VARCHAR(64) NOT NULL,
    resource_type_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (action_id, resource_type_id)
);
