-- Contract objects: types, their parameters, list values, parameter values of objects and their history.
-- object, object_param and object_param_value_address are in 50_contract.sql.

ALTER TABLE object_param ADD COLUMN IF NOT EXISTS comment VARCHAR(255) NOT NULL DEFAULT '';
ALTER TABLE object_param ADD COLUMN IF NOT EXISTS history TINYINT NOT NULL DEFAULT 0;

CREATE TABLE IF NOT EXISTS object_type (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

-- Parameters of an object type, in pos order.
CREATE TABLE IF NOT EXISTS object_type_param (
    type_id INT NOT NULL,
    param_id INT NOT NULL,
    pos INT NOT NULL DEFAULT 0,
    PRIMARY KEY (type_id, param_id)
);

-- Values of list parameters (type 2).
CREATE TABLE IF NOT EXISTS object_param_list_value (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    param_id INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    KEY param_id (param_id)
);

-- Values of parameters: 1 text, 2 list (list value id), 3 date, 5 flag (0/1); addresses (4) are in object_param_value_address.
CREATE TABLE IF NOT EXISTS object_param_value_text (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (object_id, param_id)
);

CREATE TABLE IF NOT EXISTS object_param_value_list (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    value INT NOT NULL,
    PRIMARY KEY (object_id, param_id)
);

CREATE TABLE IF NOT EXISTS object_param_value_date (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    value DATE NOT NULL,
    PRIMARY KEY (object_id, param_id)
);

CREATE TABLE IF NOT EXISTS object_param_value_flag (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    value TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (object_id, param_id)
);

-- History of values (parameters with history=1): the value as text (NULL - deleted), when and by which user.
CREATE TABLE IF NOT EXISTS object_param_value_text_log (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    value TEXT NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY object_param (object_id, param_id)
);

CREATE TABLE IF NOT EXISTS object_param_value_list_log LIKE object_param_value_text_log;
CREATE TABLE IF NOT EXISTS object_param_value_date_log LIKE object_param_value_text_log;
CREATE TABLE IF NOT EXISTS object_param_value_address_log LIKE object_param_value_text_log;
CREATE TABLE IF NOT EXISTS object_param_value_flag_log LIKE object_param_value_text_log;
