-- Users' rights (bgsecure): roles, permission kits, action groups, recordings of users' actions,
-- requests missing from the actions dictionary (actions/<name>.xml); services of modules.
-- The first administrator (user 1) is the superuser: PermissionOfRoles checks no rights for him.

-- UID of a component: plugin "p<uid>" in the actions dictionary.
ALTER TABLE installed_modules ADD COLUMN IF NOT EXISTS uid INT NOT NULL DEFAULT 0;

CREATE TABLE IF NOT EXISTS bgsecure_role (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    description TEXT
);

-- A role also has the permission kits of its child roles.
CREATE TABLE IF NOT EXISTS bgsecure_role_child (
    role_id INT NOT NULL,
    child_id INT NOT NULL,
    PRIMARY KEY (role_id, child_id)
);

CREATE TABLE IF NOT EXISTS bgsecure_role_kit (
    role_id INT NOT NULL,
    kit_id INT NOT NULL,
    PRIMARY KEY (role_id, kit_id)
);

-- Lists of ids: contract labels and domains of the allowed contracts; access to contract and
-- object parameters as "id:read:write" (0 - default, 1 - allowed, 2 - denied).
CREATE TABLE IF NOT EXISTS bgsecure_kit (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    description TEXT,
    contract_labels TEXT,
    domains TEXT,
    pids TEXT,
    contract_objects TEXT
);

-- Allowed actions: module id ("0" kernel, "<id>" module, "p<uid>" plugin) and action id.
CREATE TABLE IF NOT EXISTS bgsecure_kit_action (
    kit_id INT NOT NULL,
    mid VARCHAR(20) NOT NULL,
    action_id INT NOT NULL,
    PRIMARY KEY (kit_id, mid, action_id)
);

CREATE TABLE IF NOT EXISTS bgsecure_kit_action_group (
    kit_id INT NOT NULL,
    group_id INT NOT NULL,
    PRIMARY KEY (kit_id, group_id)
);

CREATE TABLE IF NOT EXISTS bgsecure_action_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS bgsecure_action_group_action (
    group_id INT NOT NULL,
    mid VARCHAR(20) NOT NULL,
    action_id INT NOT NULL,
    PRIMARY KEY (group_id, mid, action_id)
);

-- Recordings of a user's actions; end_time NULL while the recording goes on.
CREATE TABLE IF NOT EXISTS bgsecure_record_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    user_id INT NOT NULL,
    start_time DATETIME NOT NULL,
    end_time DATETIME NULL
);

CREATE TABLE IF NOT EXISTS bgsecure_record_action (
    log_id INT NOT NULL,
    module_id VARCHAR(20) NOT NULL,
    action_id INT NOT NULL,
    description VARCHAR(255) NOT NULL DEFAULT '',
    service VARCHAR(255) NOT NULL DEFAULT '',
    operation VARCHAR(255) NOT NULL DEFAULT '',
    KEY log_id (log_id)
);

-- Requests missing from the actions dictionary: an XML action, or a web service's operation.
CREATE TABLE IF NOT EXISTS bgsecure_unreg_request (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    module_id VARCHAR(20) NOT NULL,
    action VARCHAR(255) NOT NULL DEFAULT '',
    service VARCHAR(255) NOT NULL DEFAULT '',
    operation VARCHAR(255) NOT NULL DEFAULT '',
    user_id INT NOT NULL DEFAULT 0,
    contract_id INT NOT NULL DEFAULT 0,
    last_time DATETIME NOT NULL,
    UNIQUE KEY request (module_id, action, service, operation)
);

-- Contract labels of contracts (read for the rights of permission kits with labels).
CREATE TABLE IF NOT EXISTS contract_label_link (
    contract_id INT NOT NULL,
    label_id INT NOT NULL,
    PRIMARY KEY (contract_id, label_id),
    KEY label_id (label_id)
);

-- Services of modules; unit 10000 piece, 20000 second, 30000 byte.
CREATE TABLE IF NOT EXISTS service (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    unit INT NOT NULL DEFAULT 0,
    isusing TINYINT NOT NULL DEFAULT 1,
    config TEXT,
    KEY mid (mid)
);
