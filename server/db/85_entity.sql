-- Entity specifications (attribute sets of devices and product specifications) and their attributes.
CREATE TABLE IF NOT EXISTS entity_spec (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

-- type - EntitySpecAttrType code (1 text, 2 address, 3 email, 5 boolean, 6 date, 7 list, 8 contract, 9 phone, 11 multilist).
CREATE TABLE IF NOT EXISTS entity_spec_attr (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    type INT NOT NULL DEFAULT 1,
    history TINYINT NOT NULL DEFAULT 0
);

-- Attributes of a specification in their order (pos).
CREATE TABLE IF NOT EXISTS entity_spec_attr_link (
    entity_spec_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    pos INT NOT NULL DEFAULT 0,
    PRIMARY KEY (entity_spec_id, entity_spec_attr_id)
);

-- Attribute values of devices (suffix _device); product specifications use the same tables with suffix _product_spec.
CREATE TABLE IF NOT EXISTS entity_attr_text_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_boolean_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_date_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value DATE NULL,
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_contract_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value INT NOT NULL DEFAULT 0,
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_list_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_list_device_values (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    entity_spec_attr_id INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);

-- hid - house of the address directory (0 - free text in address).
CREATE TABLE IF NOT EXISTS entity_attr_address_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    pod INT NOT NULL DEFAULT 0,
    floor INT NOT NULL DEFAULT 0,
    flat VARCHAR(10) NOT NULL DEFAULT '',
    room VARCHAR(10) NOT NULL DEFAULT '',
    address VARCHAR(255) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    format_key VARCHAR(50) NOT NULL DEFAULT '',
    PRIMARY KEY (entity_id, entity_spec_attr_id),
    KEY hid (hid)
);

CREATE TABLE IF NOT EXISTS entity_attr_email_device (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    email TEXT NOT NULL,
    UNIQUE KEY entity (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_email_device_mail (
    eid INT NOT NULL,
    mid INT NOT NULL
);

CREATE TABLE IF NOT EXISTS entity_attr_phone_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_phone_item_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    n INT NOT NULL,
    phone VARCHAR(50) NOT NULL DEFAULT '',
    format VARCHAR(50) NULL,
    comment VARCHAR(255) NULL,
    PRIMARY KEY (entity_id, entity_spec_attr_id, n)
);

CREATE TABLE IF NOT EXISTS entity_attr_multilist_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    val TEXT NOT NULL,
    PRIMARY KEY (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_multilist_item_device (
    entity_id INT NOT NULL,
    entity_spec_attr_id INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255) NOT NULL DEFAULT '',
    KEY entity (entity_id, entity_spec_attr_id)
);

CREATE TABLE IF NOT EXISTS entity_attr_text_product_spec LIKE entity_attr_text_device;
CREATE TABLE IF NOT EXISTS entity_attr_boolean_product_spec LIKE entity_attr_boolean_device;
CREATE TABLE IF NOT EXISTS entity_attr_date_product_spec LIKE entity_attr_date_device;
CREATE TABLE IF NOT EXISTS entity_attr_contract_product_spec LIKE entity_attr_contract_device;
CREATE TABLE IF NOT EXISTS entity_attr_list_product_spec LIKE entity_attr_list_device;
CREATE TABLE IF NOT EXISTS entity_attr_list_product_spec_values LIKE entity_attr_list_device_values;
CREATE TABLE IF NOT EXISTS entity_attr_address_product_spec LIKE entity_attr_address_device;
CREATE TABLE IF NOT EXISTS entity_attr_email_product_spec LIKE entity_attr_email_device;
CREATE TABLE IF NOT EXISTS entity_attr_email_product_spec_mail LIKE entity_attr_email_device_mail;
CREATE TABLE IF NOT EXISTS entity_attr_phone_product_spec LIKE entity_attr_phone_device;
CREATE TABLE IF NOT EXISTS entity_attr_phone_item_product_spec LIKE entity_attr_phone_item_device;
CREATE TABLE IF NOT EXISTS entity_attr_multilist_product_spec LIKE entity_attr_multilist_device;
CREATE TABLE IF NOT EXISTS entity_attr_multilist_item_product_spec LIKE entity_attr_multilist_item_device;

-- Product specifications (a tree by parentId). Sets of ids are kept as comma lists; data - JSON (cost, mode, incompatibility codes).
CREATE TABLE IF NOT EXISTS inv_product_spec (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId INT NOT NULL DEFAULT 0,
    moduleId INT NOT NULL DEFAULT 0,
    entitySpecId INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    identifier VARCHAR(255) NOT NULL DEFAULT '',
    periodic TINYINT NOT NULL DEFAULT 1,
    notRealtime TINYINT NOT NULL DEFAULT 0,
    priority INT NOT NULL DEFAULT 0,
    dateFrom DATE NULL,
    dateTo DATE NULL,
    activationByCustomer TINYINT NOT NULL DEFAULT 0,
    deactivationByCustomer TINYINT NOT NULL DEFAULT 0,
    comment TEXT,
    description TEXT,
    tariffIds VARCHAR(1000) NOT NULL DEFAULT '',
    contractLabels VARCHAR(1000) NOT NULL DEFAULT '',
    depends VARCHAR(1000) NOT NULL DEFAULT '',
    incompatible VARCHAR(1000) NOT NULL DEFAULT '',
    hideForCustomer TINYINT NOT NULL DEFAULT 0,
    hideForContractGroupsMode TINYINT NOT NULL DEFAULT 0,
    hideForContractLabels VARCHAR(1000) NOT NULL DEFAULT '',
    data TEXT,
    KEY parentId (parentId),
    KEY moduleId (moduleId)
);

-- Activation modes of a product specification; periodMode/deactivationMode/reactivationMode - codes of the modes.
CREATE TABLE IF NOT EXISTS inv_product_spec_activation_mode (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    productSpecId INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    dateFrom DATE NULL,
    dateTo DATE NULL,
    periodAmount INT NOT NULL DEFAULT 0,
    periodMode INT NOT NULL DEFAULT 0,
    deactivationMode INT NOT NULL DEFAULT 0,
    reactivationMode INT NOT NULL DEFAULT 0,
    KEY productSpecId (productSpecId)
);

-- Services of modules that a product specification gives.
CREATE TABLE IF NOT EXISTS inv_product_spec_service_link (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    productSpecId INT NOT NULL,
    serviceId INT NOT NULL,
    dateFrom DATE NULL,
    dateTo DATE NULL,
    KEY productSpecId (productSpecId)
);

-- Products (subscriptions) activated on contracts.
CREATE TABLE IF NOT EXISTS inv_product (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    contractId INT NOT NULL,
    accountId INT NOT NULL DEFAULT 0,
    productSpecId INT NOT NULL,
    activationModeId INT NOT NULL DEFAULT 0,
    timeFrom DATETIME NULL,
    timeTo DATETIME NULL,
    activationTime DATETIME NULL,
    activationPrice DECIMAL(15,5) NULL,
    deactivationTime DATETIME NULL,
    userId INT NOT NULL DEFAULT 0,
    deviceProductId VARCHAR(255) NULL,
    deviceState SMALLINT NOT NULL DEFAULT 0,
    comment TEXT,
    description TEXT,
    KEY contractId (contractId),
    KEY productSpecId (productSpecId)
);

-- Devices (a tree by parentId; deviceTypeId 0 - a folder), their types and groups (a tree), and groups of a device.
CREATE TABLE IF NOT EXISTS inv_device (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId INT NOT NULL DEFAULT 0,
    deviceTypeId INT NOT NULL DEFAULT 0,
    entitySpecId INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    identifier VARCHAR(255) NOT NULL DEFAULT '',
    host VARCHAR(255) NOT NULL DEFAULT '',
    username VARCHAR(255) NOT NULL DEFAULT '',
    password VARCHAR(255) NOT NULL DEFAULT '',
    secret VARCHAR(255) NOT NULL DEFAULT '',
    dateFrom DATE NULL,
    dateTo DATE NULL,
    orderManagerDisabled TINYINT NOT NULL DEFAULT 0,
    config TEXT,
    comment TEXT,
    KEY parentId (parentId),
    KEY deviceTypeId (deviceTypeId)
);

CREATE TABLE IF NOT EXISTS inv_device_type (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    deviceManagerClass VARCHAR(255) NOT NULL DEFAULT '',
    deviceEntitySpecId INT NOT NULL DEFAULT 0,
    config TEXT
);

CREATE TABLE IF NOT EXISTS inv_device_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT
);

CREATE TABLE IF NOT EXISTS inv_device_group_link (
    deviceId INT NOT NULL,
    deviceGroupId INT NOT NULL,
    PRIMARY KEY (deviceId, deviceGroupId)
);

-- Tariff plans as the product specifications list them (the tariff plans' own schema may add columns).
CREATE TABLE IF NOT EXISTS tariff_plan (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    tree_id INT NOT NULL DEFAULT 0
);
