-- Tariff plans, their trees, variables, labels and groups; contract tariffs; tariff options; charges and balance.

-- Tariff plan: used - offered to contracts, face 0 any / 1 physical / 2 legal, mask - regexp of contract titles,
-- contract_labels - contract labels (groups) the plan is offered to (empty - any), tree_id - its tariff tree.
CREATE TABLE IF NOT EXISTS tariff_plan (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    title_web VARCHAR(255) NOT NULL DEFAULT '',
    use_title_in_web TINYINT NOT NULL DEFAULT 1,
    used TINYINT NOT NULL DEFAULT 1,
    face TINYINT NOT NULL DEFAULT 0,
    mask VARCHAR(255) NOT NULL DEFAULT '',
    config TEXT,
    comment TEXT,
    description TEXT,
    contract_labels VARCHAR(1024) NOT NULL DEFAULT '',
    tree_id INT NOT NULL DEFAULT 0
);

-- Tariff trees and their nodes: type - class of the node, data - its parameters as key=value lines,
-- mid - module of the node (0 - kernel), parent_node 0 - a root node.
CREATE TABLE IF NOT EXISTS tariff_tree (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS tree_node (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tree_id INT NOT NULL,
    parent_node INT NOT NULL DEFAULT 0,
    mid INT NOT NULL DEFAULT 0,
    type VARCHAR(255) NOT NULL DEFAULT '',
    data TEXT,
    pos INT NOT NULL DEFAULT 0,
    KEY tree_id (tree_id)
);

-- Variables of plans: type - code of TariffVarType, default_value - as typed ("id:title" for lists).
CREATE TABLE IF NOT EXISTS tariff_var (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tpid INT NOT NULL,
    mid INT NOT NULL DEFAULT 0,
    type VARCHAR(50) NOT NULL DEFAULT '',
    title VARCHAR(255) NOT NULL DEFAULT '',
    default_value VARCHAR(255) NULL,
    KEY tpid (tpid)
);

-- Labels of plans (a tree) and the labels of each plan.
CREATE TABLE IF NOT EXISTS tariff_label (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS tariff_label_link (
    tpid INT NOT NULL,
    label_id INT NOT NULL,
    PRIMARY KEY (tpid, label_id)
);

-- Tariff groups: plans a contract may change to; transfer_mode 1 at once, 2 next week, 3 next month, 4 next day.
CREATE TABLE IF NOT EXISTS tariff_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    domain_id INT NOT NULL DEFAULT 0,
    pos INT NOT NULL DEFAULT 0,
    days_forward INT NOT NULL DEFAULT 0,
    transfer_mode TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS tariff_group_tariff (
    tgid INT NOT NULL,
    tpid INT NOT NULL,
    date1 DATE NULL,
    date2 DATE NULL,
    KEY tgid (tgid)
);

-- Default tariff group of a contract (-1 - by default, 0 - not set).
CREATE TABLE IF NOT EXISTS contract_tariff_group (
    cid INT NOT NULL PRIMARY KEY,
    tgid INT NOT NULL DEFAULT 0
);

-- Tariffs of contracts: emid, eid - entity of a module (0 - the whole contract), replaced_from - the record it replaced.
CREATE TABLE IF NOT EXISTS contract_tariff (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    tpid INT NOT NULL,
    date1 DATE NULL,
    date2 DATE NULL,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    pos INT NOT NULL DEFAULT 0,
    emid INT NOT NULL DEFAULT 0,
    eid INT NOT NULL DEFAULT 0,
    replaced_from INT NOT NULL DEFAULT 0,
    tariff_group_id INT NOT NULL DEFAULT -1,
    KEY cid (cid)
);

-- Values of plan variables on a contract tariff.
CREATE TABLE IF NOT EXISTS contract_tariff_var (
    contract_tariff_id INT NOT NULL,
    var_id INT NOT NULL,
    value VARCHAR(255) NULL,
    PRIMARY KEY (contract_tariff_id, var_id)
);

-- Trees linked to a contract outside plans (personal tariffs among them).
CREATE TABLE IF NOT EXISTS contract_tree_link (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    tree_id INT NOT NULL,
    date1 DATE NULL,
    date2 DATE NULL,
    emid INT NOT NULL DEFAULT 0,
    eid INT NOT NULL DEFAULT 0,
    pos INT NOT NULL DEFAULT 0,
    KEY cid (cid)
);

CREATE TABLE IF NOT EXISTS personal_tariff (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    tree_id INT NOT NULL DEFAULT 0,
    date1 DATE NULL,
    date2 DATE NULL,
    pos INT NOT NULL DEFAULT 0,
    KEY cid (cid)
);

-- Modules of contracts.
CREATE TABLE IF NOT EXISTS contract_module (
    cid INT NOT NULL,
    mid INT NOT NULL,
    PRIMARY KEY (cid, mid)
);

-- Tariff options: tariff_ids - plans the option is offered with (empty - any), depends/incompatible - option ids.
CREATE TABLE IF NOT EXISTS tariff_option (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    tariff_ids VARCHAR(255) NOT NULL DEFAULT '',
    depends VARCHAR(255) NOT NULL DEFAULT '',
    incompatible VARCHAR(255) NOT NULL DEFAULT '',
    date1 DATE NULL,
    date2 DATE NULL
);

-- Activation modes: activate_period "now+_N_unit_align-on_N_unit" etc., else period_mode (unit*100+begin*10+end) and
-- period_col; deactivation 0 now .. 5 next year; reactivation 1 allowed; delete 1 operator, 2 also customer;
-- delete_charge 1 before start, 2 always.
CREATE TABLE IF NOT EXISTS tariff_option_activate_mode (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    option_id INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    date1 DATE NULL,
    date2 DATE NULL,
    charge_summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    charge_type_id INT NOT NULL DEFAULT 0,
    activate_period VARCHAR(100) NULL,
    period_mode INT NOT NULL DEFAULT 0,
    period_col INT NOT NULL DEFAULT 0,
    deactivation_mode TINYINT NOT NULL DEFAULT 0,
    reactivation_mode TINYINT NOT NULL DEFAULT 0,
    delete_mode TINYINT NOT NULL DEFAULT 1,
    delete_charge_mode TINYINT NOT NULL DEFAULT 0,
    KEY option_id (option_id)
);

CREATE TABLE IF NOT EXISTS contract_tariff_option (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    option_id INT NOT NULL,
    time1 DATETIME NOT NULL,
    time2 DATETIME NULL,
    activated_mode INT NOT NULL DEFAULT 0,
    activated_time DATETIME NULL,
    deactivated_time DATETIME NULL,
    user_id INT NOT NULL DEFAULT 0,
    charge_id INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid (cid)
);

-- Charges of contracts and the balance by months (summa1 - incoming rest, summa2 - payments, summa3 - accounts, summa4 - charges).
CREATE TABLE IF NOT EXISTS contract_charge (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE NOT NULL,
    pt INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    uid INT NOT NULL DEFAULT 0,
    KEY cid_dt (cid, dt)
);

CREATE TABLE IF NOT EXISTS contract_balance (
    cid INT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    summa1 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa2 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa3 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa4 DECIMAL(15,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (cid, yy, mm)
);
