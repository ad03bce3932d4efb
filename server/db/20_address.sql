-- Address directory: countries, cities, areas, quarters, streets, houses and their extra parameters.
-- New rows are written with id=0, so the ids are AUTO_INCREMENT (sql_mode without NO_AUTO_VALUE_ON_ZERO).

CREATE TABLE IF NOT EXISTS address_country (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(150) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS address_city (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    country_id INT NOT NULL DEFAULT 0,
    title VARCHAR(150) NOT NULL DEFAULT '',
    pos INT NOT NULL DEFAULT 1,
    KEY country_id (country_id)
);

CREATE TABLE IF NOT EXISTS address_area (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cityid INT NOT NULL DEFAULT 0,
    title VARCHAR(150) NOT NULL DEFAULT '',
    KEY cityid (cityid)
);

CREATE TABLE IF NOT EXISTS address_quarter (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cityid INT NOT NULL DEFAULT 0,
    title VARCHAR(150) NOT NULL DEFAULT '',
    gid INT NOT NULL DEFAULT 0,
    KEY cityid (cityid)
);

CREATE TABLE IF NOT EXISTS address_street (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cityid INT NOT NULL DEFAULT 0,
    title VARCHAR(150) NOT NULL DEFAULT '',
    p_index VARCHAR(50) NOT NULL DEFAULT '',
    KEY cityid (cityid)
);

CREATE TABLE IF NOT EXISTS address_house (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    streetid INT NOT NULL DEFAULT 0,
    areaid INT NOT NULL DEFAULT 0,
    quarterid INT NOT NULL DEFAULT 0,
    house INT NOT NULL DEFAULT 0,
    frac VARCHAR(30) NOT NULL DEFAULT '',
    box_index VARCHAR(50) NOT NULL DEFAULT '',
    amount INT NOT NULL DEFAULT 0,
    comment TEXT,
    KEY street_house (streetid, house, frac),
    KEY areaid (areaid),
    KEY quarterid (quarterid)
);

-- Extra parameters of directory rows: table_id is the table's name (address_city, address_house, ...).
CREATE TABLE IF NOT EXISTS address_config (
    table_id VARCHAR(50) NOT NULL,
    record_id INT NOT NULL,
    `key` VARCHAR(100) NOT NULL,
    value TEXT,
    KEY record (table_id, record_id)
);
