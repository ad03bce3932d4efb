-- Contract statuses (the list of statuses is the setting contract.status.list; periods and the log are in 50_contract.sql),
-- the status monitor's balance dump, module config of contracts, directories, reserve types, script logs, web menus.

-- Monthly balance of contracts: summa1 - incoming saldo, summa2 - payments, summa3 - accruals, summa4 - charges.
CREATE TABLE IF NOT EXISTS contract_balance (
    cid INT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    summa1 DECIMAL(15,5) NOT NULL DEFAULT 0,
    summa2 DECIMAL(15,5) NOT NULL DEFAULT 0,
    summa3 DECIMAL(15,5) NOT NULL DEFAULT 0,
    summa4 DECIMAL(15,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (cid, yy, mm)
);

-- Accruals of contracts by services and months.
CREATE TABLE IF NOT EXISTS contract_account (
    cid INT NOT NULL,
    sid INT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    summa DECIMAL(15,5) NOT NULL DEFAULT 0,
    KEY cid (cid, yy, mm)
);

-- Balance dump of the status monitor: current balance and balance at the start of the month.
CREATE TABLE IF NOT EXISTS contract_balance_dump (
    cid INT NOT NULL PRIMARY KEY,
    saldo DECIMAL(15,5) NOT NULL DEFAULT 0,
    saldo_start DECIMAL(15,5) NOT NULL DEFAULT 0
);

-- Modules of contracts.
CREATE TABLE IF NOT EXISTS contract_module (
    cid INT NOT NULL,
    mid INT NOT NULL,
    PRIMARY KEY (cid, mid)
);

-- Settings of contracts in modules (mid 0 - billing-wide).
CREATE TABLE IF NOT EXISTS contract_module_config (
    cid INT NOT NULL,
    mid INT NOT NULL,
    `key` VARCHAR(150) NOT NULL,
    value TEXT,
    PRIMARY KEY (cid, mid, `key`),
    KEY mid_key (mid, `key`)
);

-- Directories of charge and payment types.
CREATE TABLE IF NOT EXISTS contract_charge_types (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS contract_payment_types (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

-- Reserve types; used - offered when money is reserved.
CREATE TABLE IF NOT EXISTS contract_reserve_type (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    used TINYINT NOT NULL DEFAULT 1
);

-- Logs of global scripts and of contract scripts.
CREATE TABLE IF NOT EXISTS global_script_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dt DATETIME NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    data MEDIUMTEXT,
    KEY dt (dt)
);

CREATE TABLE IF NOT EXISTS contract_script_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATETIME NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    data MEDIUMTEXT,
    KEY cid_dt (cid, dt)
);

-- Menus of the subscriber's web pages and the menu of a contract.
CREATE TABLE IF NOT EXISTS web_menu (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS contract_web_menu (
    cid INT NOT NULL PRIMARY KEY,
    menu_id INT NOT NULL
);
