-- Scheduler: tasks (parent_id > 0 - a task of the batch parent_id) with their schedule as bit masks
-- (0 - any value), and the log of their runs (times in ms).

CREATE TABLE IF NOT EXISTS scheduled_task (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    class_name VARCHAR(255) NOT NULL DEFAULT '',
    params TEXT,
    module_id INT NOT NULL DEFAULT 0,
    plugin TINYINT NOT NULL DEFAULT 0,
    comment TEXT,
    status TINYINT NOT NULL DEFAULT 1,
    priority INT NOT NULL DEFAULT 5,
    date1 DATE NULL,
    date2 DATE NULL,
    month BIGINT NOT NULL DEFAULT 0,
    day BIGINT NOT NULL DEFAULT 0,
    day_of_week BIGINT NOT NULL DEFAULT 0,
    hour BIGINT NOT NULL DEFAULT 0,
    min BIGINT NOT NULL DEFAULT 0,
    KEY parent_id (parent_id)
);

CREATE TABLE IF NOT EXISTS scheduled_task_log (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    task_id INT NOT NULL,
    task_title VARCHAR(255) NOT NULL DEFAULT '',
    start_time BIGINT NOT NULL,
    finish_time BIGINT NOT NULL,
    KEY task_id (task_id, start_time),
    KEY start_time (start_time)
);
