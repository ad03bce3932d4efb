-- Payments, reserves, detail of accruals, notes, password log, limit lowering by the customer, news: what the
-- subscriber's web pages and the WebApi read and write.

-- Payments: pt - type (contract_payment_types), uid - who made it (charges, types, balance by months, accruals
-- and modules of contracts are in 60_status.sql and 80_tariff.sql).
CREATE TABLE IF NOT EXISTS contract_payment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE NOT NULL,
    pt INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    uid INT NOT NULL DEFAULT 0,
    KEY cid_dt (cid, dt)
);

-- Reserves of money: date2 NULL - the reserve holds.
CREATE TABLE IF NOT EXISTS contract_reserve (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    type_id INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    date1 DATETIME NOT NULL,
    date2 DATETIME NULL,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid (cid)
);

-- Detail of accruals.
CREATE TABLE IF NOT EXISTS contract_account_detail (
    contract_id INT NOT NULL,
    service_id INT NOT NULL,
    entity_id INT NOT NULL DEFAULT 0,
    date_from DATETIME NULL,
    date_to DATETIME NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    cost DECIMAL(20,5) NOT NULL DEFAULT 0,
    amount DECIMAL(20,5) NOT NULL DEFAULT 0,
    sum DECIMAL(20,5) NOT NULL DEFAULT 0,
    KEY contract_service (contract_id, service_id)
);

-- Notes of contracts; visible = 0 - hidden from the subscriber.
CREATE TABLE IF NOT EXISTS contract_note (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    dt DATETIME NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT,
    visible TINYINT NOT NULL DEFAULT 1,
    KEY cid (cid)
);

-- Password changes of contracts (uid -1 - the subscriber).
CREATE TABLE IF NOT EXISTS contract_password_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    dt DATETIME NOT NULL,
    KEY cid (cid)
);

-- Limit: changes to come (status - ContractLimitAvtoStatus code), customer lowerings (status 0 not paid off,
-- 1 partly, 2 paid off, 3 expired), the manage mode (0 allowed, 1 blocked, 2 blocked for expired) and its log,
-- the log of limit changes.
CREATE TABLE IF NOT EXISTS contract_limit_period (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    value DECIMAL(15,2) NOT NULL DEFAULT 0,
    status VARCHAR(10) NOT NULL DEFAULT '',
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS contract_limit_manage (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    clp_id INT NULL,
    summ DECIMAL(15,2) NOT NULL DEFAULT 0,
    date1 DATETIME NULL,
    date2 DATETIME NULL,
    status TINYINT NOT NULL DEFAULT 0,
    pids TEXT,
    rest DECIMAL(15,2) NULL,
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS contract_limit_manage_mode (
    cid INT NOT NULL PRIMARY KEY,
    mode TINYINT NOT NULL DEFAULT 0,
    cnt INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS log_contract_limit_manage_mode (
    dt DATETIME NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    mode TINYINT NOT NULL DEFAULT 0,
    cid INT NOT NULL,
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS contract_limit_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATETIME NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    value DECIMAL(15,2) NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    days INT NOT NULL DEFAULT 0,
    KEY cid (cid)
);
-- News for subscribers: cid 0 - for all, date2 NULL - without end.
CREATE TABLE IF NOT EXISTS news (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dt DATE NOT NULL,
    date2 DATE NULL,
    cid INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    body TEXT
);

-- Autopayments of contracts in payment modules: mode 0 off, 1 weekly, 2 monthly, 3 automatic; time2 NULL - the current record.
CREATE TABLE IF NOT EXISTS contract_autopayment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    mid INT NOT NULL,
    mode TINYINT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    time1 DATETIME NULL,
    time2 DATETIME NULL,
    token VARCHAR(255) NULL,
    mode_data TEXT,
    KEY cid_mid (cid, mid)
);
