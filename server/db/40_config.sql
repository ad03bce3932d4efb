-- Module configurations (versions of a module's settings text, one of them active) and phone range maps.

CREATE TABLE IF NOT EXISTS module_config (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    module_id INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    config LONGTEXT NOT NULL,
    active TINYINT NOT NULL DEFAULT 0,
    last_edited DATETIME NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY module_id (module_id)
);

CREATE TABLE IF NOT EXISTS range_map (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS range_map_item (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    map_id INT NOT NULL DEFAULT 0,
    range_from VARCHAR(50) NOT NULL DEFAULT '',
    range_to VARCHAR(50) NOT NULL DEFAULT '',
    date_from DATE NULL,
    date_to DATE NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    KEY map_id (map_id, range_from)
);
