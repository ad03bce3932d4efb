-- The rows a fresh install needs: the first administrator, login admin, password admin.
INSERT IGNORE INTO `user` (id, login, pswd, title) VALUES (1, 'admin', MD5('admin'), 'Администратор');
