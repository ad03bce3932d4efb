#!/usr/bin/env bash
# Creates the database and its user on the local MariaDB (as root over the socket),
# then loads every server/db/*.sql in name order. Usage: bash server/db/setup.sh
set -e
cd "$(dirname "$0")"
DB=${DB_NAME:-bgbilling}
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $DB CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'bgbilling'@'127.0.0.1' IDENTIFIED BY 'bgbilling';
CREATE USER IF NOT EXISTS 'bgbilling'@'localhost' IDENTIFIED BY 'bgbilling';
GRANT ALL ON $DB.* TO 'bgbilling'@'127.0.0.1';
GRANT ALL ON $DB.* TO 'bgbilling'@'localhost';
SQL
for f in [0-9]*.sql; do
    mysql -uroot "$DB" < "$f"
done
echo "database $DB ready"
