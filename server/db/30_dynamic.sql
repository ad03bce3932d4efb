-- Dynamic code: byte code of the compiled dynamic classes (sources are files in the scripts
-- directory) and the interfaces each class implements.

CREATE TABLE IF NOT EXISTS dynamic_class (
    class_name VARCHAR(255) NOT NULL PRIMARY KEY,
    data LONGBLOB,
    last_modified BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS dynamic_class_interface (
    class_name VARCHAR(255) NOT NULL,
    interface_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (class_name, interface_name),
    KEY interface_name (interface_name)
);
