-- Contracts, their parameters (definitions, groups, values by type with history), customers.

-- The parameter history shows who changed a value through `user`.name: the login.
ALTER TABLE `user` ADD COLUMN IF NOT EXISTS name VARCHAR(50) AS (login) VIRTUAL;

-- Contract: gr - group bits, mode 0 credit / 1 debit, closesumma - limit, fc 0 physical / 1 legal person,
-- del - hidden, scid -1 super / 0 independent / >0 super contract id, sub_list - dependent subs, sub_mode 0 dependent / 1 independent.
CREATE TABLE IF NOT EXISTS contract (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    gr BIGINT NOT NULL DEFAULT 0,
    title VARCHAR(150) NOT NULL DEFAULT '',
    title_pattern_id INT NOT NULL DEFAULT 0,
    pswd VARCHAR(32) NOT NULL DEFAULT '',
    date1 DATE NULL,
    date2 DATE NULL,
    mode TINYINT NOT NULL DEFAULT 0,
    closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
    pgid INT NOT NULL DEFAULT 0,
    fc TINYINT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    del TINYINT NOT NULL DEFAULT 0,
    scid INT NOT NULL DEFAULT 0,
    sub_list TEXT,
    sub_mode TINYINT NOT NULL DEFAULT 0,
    status TINYINT NOT NULL DEFAULT 0,
    status_date DATE NULL,
    domainId INT NOT NULL DEFAULT 0,
    last_tariff_change DATETIME NULL,
    KEY title (title),
    KEY scid (scid)
);

-- Parameter definitions: pt - type (1 text, 2 address, 3 e-mail, 4 servicing person, 5 flag, 6 date, 7 list,
-- 8 contract, 9 phone, 10 separator, 11 multi-list); flags: 1 keep history, 2 the subscriber reads it, 4 the subscriber writes it.
CREATE TABLE IF NOT EXISTS contract_parameters_pref (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pt INT NOT NULL DEFAULT 1,
    title VARCHAR(255) NOT NULL DEFAULT '',
    sort INT NOT NULL DEFAULT 0,
    flags INT NOT NULL DEFAULT 0
);

-- Parameter groups and the parameters of each group.
CREATE TABLE IF NOT EXISTS contract_parameter_group_name (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS contract_parameter_group (
    gid INT NOT NULL,
    pid INT NOT NULL,
    PRIMARY KEY (gid, pid)
);

-- Values by type; each value table has a _log table of its changes.
CREATE TABLE IF NOT EXISTS contract_parameter_type_1 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (cid, pid),
    KEY pid_val (pid, val)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_1_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Address: hid - house of the directory (0 - free text in address), pod - entrance.
CREATE TABLE IF NOT EXISTS contract_parameter_type_2 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    pod INT NOT NULL DEFAULT 0,
    flat VARCHAR(10) NOT NULL DEFAULT '',
    room VARCHAR(10) NOT NULL DEFAULT '',
    floor INT NOT NULL DEFAULT 0,
    address VARCHAR(255) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    format_key VARCHAR(50) NOT NULL DEFAULT '',
    PRIMARY KEY (cid, pid),
    KEY hid (hid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_2_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- E-mail: addresses as text "Name <a@b.c>, <d@e.f>"; _mail - mailings subscribed by the address row.
CREATE TABLE IF NOT EXISTS contract_parameter_type_3 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    pid INT NOT NULL,
    email TEXT NOT NULL,
    UNIQUE KEY cid_pid (cid, pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_3_mail (
    eid INT NOT NULL,
    mid INT NOT NULL,
    PRIMARY KEY (eid, mid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_3_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val TEXT NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Servicing person: val1 - the contract's address parameter, val2 - the person of the directory.
CREATE TABLE IF NOT EXISTS contract_parameter_type_4 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val1 INT NOT NULL,
    val2 INT NOT NULL,
    PRIMARY KEY (cid, pid, val1)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_4_directory (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_4_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Flag.
CREATE TABLE IF NOT EXISTS contract_parameter_type_5 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (cid, pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_5_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(10) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Date.
CREATE TABLE IF NOT EXISTS contract_parameter_type_6 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val DATE NULL,
    PRIMARY KEY (cid, pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_6_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(20) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- List: val - the item of _values (0 - own text in custom_value).
CREATE TABLE IF NOT EXISTS contract_parameter_type_7 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (cid, pid),
    KEY pid_val (pid, val)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_7_values (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    KEY pid (pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_7_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NULL,
    title VARCHAR(255) NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Contract: val - the referred contract.
CREATE TABLE IF NOT EXISTS contract_parameter_type_8 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    PRIMARY KEY (cid, pid),
    KEY pid_val (pid, val)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_8_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Phone: value - the phones as text, _item - one row a phone (n from 1).
CREATE TABLE IF NOT EXISTS contract_parameter_type_phone (
    cid INT NOT NULL,
    pid INT NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (cid, pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item (
    cid INT NOT NULL,
    pid INT NOT NULL,
    n INT NOT NULL,
    phone VARCHAR(50) NOT NULL DEFAULT '',
    format VARCHAR(50) NULL,
    comment VARCHAR(255) NULL,
    PRIMARY KEY (cid, pid, n),
    KEY phone (phone)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val TEXT NULL,
    data TEXT NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Multi-list: val - the titles joined by ";", _item - one row a chosen item (val 0 - own text in custom_value).
CREATE TABLE IF NOT EXISTS contract_parameter_type_multilist (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val TEXT NOT NULL,
    PRIMARY KEY (cid, pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_multilist_item (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid_pid (cid, pid),
    KEY pid_val (pid, val)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_multilist_values (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    KEY pid (pid)
);

CREATE TABLE IF NOT EXISTS contract_parameter_type_multilist_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val TEXT NULL,
    dt_change DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    KEY cid_pid (cid, pid)
);

-- Customers: data - JSON; customer_log - values of the fields (old=1 - replaced); customer_link - the customer of a contract in a period.
CREATE TABLE IF NOT EXISTS customer (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(10) NOT NULL DEFAULT '',
    data TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS customer_log (
    customer_id INT NOT NULL,
    update_time DATETIME NOT NULL,
    user_id INT NOT NULL DEFAULT 0,
    field_key VARCHAR(255) NOT NULL,
    field_value TEXT NOT NULL,
    old TINYINT NOT NULL DEFAULT 0,
    KEY customer_key (customer_id, field_key)
);

CREATE TABLE IF NOT EXISTS customer_link (
    customer_id INT NOT NULL,
    contract_id INT NOT NULL,
    date_from DATETIME NULL,
    date_to DATETIME NULL,
    KEY customer_id (customer_id),
    KEY contract_id (contract_id)
);


-- Patterns of contract comments: ${param_N} - value of parameter N, ${customer/path} - field of the contract's customer.
CREATE TABLE IF NOT EXISTS contract_comment_patterns (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    pattern TEXT NOT NULL
);

-- Contract patterns: tpid - tariffs "tpid:pos:group:fromMode:n:toMode:n" by ";", tgid - tariff groups, dtl - days to live,
-- title_pattern_id - comment pattern, scrid - scripts, data - XML (modules, services, labels, objects), lists of ids by ",".
CREATE TABLE IF NOT EXISTS contract_pattern (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    closesumma DECIMAL(15,2) NULL,
    tpid TEXT,
    tgid VARCHAR(255) NOT NULL DEFAULT '',
    gr BIGINT NOT NULL DEFAULT 0,
    mode TINYINT NOT NULL DEFAULT 0,
    pgid INT NOT NULL DEFAULT 0,
    fc TINYINT NOT NULL DEFAULT 0,
    dtl INT NOT NULL DEFAULT 0,
    name_pattern VARCHAR(255) NULL,
    data TEXT,
    title_pattern_id INT NOT NULL DEFAULT 0,
    status TINYINT NOT NULL DEFAULT 0,
    domain_id INT NOT NULL DEFAULT 0,
    scrid VARCHAR(255) NOT NULL DEFAULT '',
    limit_mode VARCHAR(10) NULL,
    pattern_mode VARCHAR(10) NULL,
    master_handler_class VARCHAR(255) NULL,
    master_tariff_mode VARCHAR(50) NULL,
    master_required_pids VARCHAR(255) NOT NULL DEFAULT '',
    master_optional_pids VARCHAR(255) NOT NULL DEFAULT ''
);

-- Named counters for contract titles: index - last number given, count_number - digits.
CREATE TABLE IF NOT EXISTS contract_pattern_named_numbers (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    `index` INT NOT NULL DEFAULT 0,
    count_number INT NOT NULL DEFAULT 0
);

-- Statuses of contracts by periods and the log of changes.
CREATE TABLE IF NOT EXISTS contract_status (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    date1 DATE NULL,
    date2 DATE NULL,
    status TINYINT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS contract_status_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    uid INT NOT NULL DEFAULT 0,
    date DATETIME NOT NULL,
    status TINYINT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    date1 DATE NULL,
    date2 DATE NULL,
    KEY cid (cid)
);

-- Objects of contracts, definitions of their parameters (type: 1 text, 2 list, 3 date, 4 address, 5 flag) and address values.
CREATE TABLE IF NOT EXISTS object (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    type_id INT NOT NULL DEFAULT 0,
    date1 DATE NULL,
    date2 DATE NULL,
    pos INT NOT NULL DEFAULT 0,
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS object_param (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    type INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS object_param_value_address (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    pod INT NOT NULL DEFAULT 0,
    floor INT NOT NULL DEFAULT 0,
    flat VARCHAR(10) NOT NULL DEFAULT '',
    room VARCHAR(10) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    format_key VARCHAR(50) NOT NULL DEFAULT '',
    address VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (object_id, param_id),
    KEY hid (hid)
);
