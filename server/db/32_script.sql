-- Script libraries (BeanShell code) and backups of scripts (type 2 - a script library).

CREATE TABLE IF NOT EXISTS script_library (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    title VARCHAR(255) NOT NULL DEFAULT '',
    script LONGTEXT,
    time_revision DATETIME(3) NULL,
    user_id INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS script_backup (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    script_id INT NOT NULL,
    type TINYINT NOT NULL DEFAULT 2,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT,
    script LONGTEXT,
    time DATETIME(3) NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY script_id (script_id, type)
);
