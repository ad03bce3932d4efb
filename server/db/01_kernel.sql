-- Kernel tables read at the server's start.

-- Users of the billing (administrators, operators, agents); pswd is MD5 hex of the password.
CREATE TABLE IF NOT EXISTS `user` (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(50) NOT NULL UNIQUE,
    pswd VARCHAR(64) NOT NULL DEFAULT '',
    title VARCHAR(255) NOT NULL DEFAULT '',
    status TINYINT NOT NULL DEFAULT 0,
    role_id INT NOT NULL DEFAULT 0,
    contract_pid INT NOT NULL DEFAULT 0,
    contract_cid INT NOT NULL DEFAULT 0
);

-- Installed components: modules and plugins with their server and client packages.
CREATE TABLE IF NOT EXISTS installed_modules (
    name VARCHAR(150) NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    type VARCHAR(20) NOT NULL DEFAULT 'module',
    version VARCHAR(50) NOT NULL DEFAULT '',
    pack_server VARCHAR(255) NOT NULL DEFAULT '',
    pack_client VARCHAR(255) NOT NULL DEFAULT '',
    just_installed TINYINT NOT NULL DEFAULT 0
);

-- Module instances.
CREATE TABLE IF NOT EXISTS module (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(150) NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

-- Domains (a tree).
CREATE TABLE IF NOT EXISTS domain (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT
);
