-- Dynamic code: custom templates of new files (text of the file and its extension).

CREATE TABLE IF NOT EXISTS dynamic_code_template (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT,
    extension VARCHAR(50) NOT NULL DEFAULT '',
    data LONGTEXT,
    create_date DATETIME NULL,
    last_modification_date DATETIME NULL,
    user_id INT NOT NULL DEFAULT 0
);
