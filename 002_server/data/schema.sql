-- Schema of the billing database (MariaDB). Load it into an empty database:
--   mariadb billing < data/schema.sql

-- users of the billing; pswd is the MD5 hex of the password
CREATE TABLE user (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(100) NOT NULL,
    name VARCHAR(255) NOT NULL DEFAULT '',
    descr VARCHAR(255) NOT NULL DEFAULT '',
    status INT NOT NULL DEFAULT 0,
    pswd VARCHAR(100),
    dt DATETIME
);
INSERT INTO user (id, login, name, descr, status, pswd, dt)
    VALUES (1, 'admin', 'Администратор', '', 0, '21232f297a57a5a743894a0e4a801fc3', now());

-- installed modules and plugins
CREATE TABLE installed_modules (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT '',
    version VARCHAR(50) NOT NULL DEFAULT '',
    type VARCHAR(20) NOT NULL DEFAULT 'module',
    enabled TINYINT NOT NULL DEFAULT 1,
    package_server VARCHAR(255),
    package_client VARCHAR(255)
);
INSERT INTO installed_modules (id, name, title, version, type, enabled, package_server, package_client)
    VALUES (1, 'reports', 'Отчёты', '1.0', 'module', 1, 'seltevo.billing.server.reports', 'seltevo.billing.module.services.reports');

-- module instances; mid is module.id
CREATE TABLE module (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
INSERT INTO module (id, name, title) VALUES (1, 'reports', 'Отчёты');

-- settings of a module instance, key=value lines
CREATE TABLE module_config (
    mid INT NOT NULL PRIMARY KEY,
    config TEXT
);
INSERT INTO module_config (mid, config) VALUES (1, '');

-- settings of a plugin (pid = installed_modules.id), key=value lines
CREATE TABLE plugin_config (
    pid INT NOT NULL PRIMARY KEY,
    config TEXT
);

-- contracts; gr is the bit mask of the contract groups (bits 0..62)
CREATE TABLE contract (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(150) NOT NULL DEFAULT '',
    comment VARCHAR(255) NOT NULL DEFAULT '',
    gr BIGINT NOT NULL DEFAULT 0,
    date1 DATE,
    date2 DATE,
    status INT NOT NULL DEFAULT 0
);

-- contract groups: id is the bit of contract.gr
CREATE TABLE contract_group (
    id INT NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    enable INT NOT NULL DEFAULT 1,
    editable INT NOT NULL DEFAULT 1,
    comment VARCHAR(255) NOT NULL DEFAULT ''
);

-- payment and charge types, trees: up is the parent, flag 0 editable / 1 not, type 0 leaf / 1 branch
CREATE TABLE contract_payment_types (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    up INT NOT NULL DEFAULT 0,
    flag INT NOT NULL DEFAULT 0,
    type INT NOT NULL DEFAULT 0
);
CREATE TABLE contract_charge_types (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    up INT NOT NULL DEFAULT 0,
    flag INT NOT NULL DEFAULT 0,
    type INT NOT NULL DEFAULT 0,
    payback INT NOT NULL DEFAULT 0
);

-- payments, charges, balances and the registers that load them (admin.integration)
-- payments and charges of contracts: pt the payment / charge type, uid the user
CREATE TABLE contract_payment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    pt INT NOT NULL DEFAULT 0,
    uid INT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid(cid, dt)
);
CREATE TABLE contract_charge (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    pt INT NOT NULL DEFAULT 0,
    uid INT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    KEY cid(cid, dt)
);
-- monthly balance of a contract: summa1 incoming, summa2 payments, summa3 charges, summa4 outgoing
CREATE TABLE contract_balance (
    cid INT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    summa1 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa2 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa3 DECIMAL(15,2) NOT NULL DEFAULT 0,
    summa4 DECIMAL(15,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (cid, yy, mm)
);
-- registers of payments (regtype 0) or charges (1) loaded from files; their lines are in the month tables
-- payment_register_item_yyyyMM (of the register's date) that the server creates; pt is read by old tables only
CREATE TABLE payment_register (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    date DATE,
    title VARCHAR(255) NOT NULL DEFAULT '',
    load_time DATETIME,
    count INT NOT NULL DEFAULT 0,
    errorCount INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    processed TINYINT NOT NULL DEFAULT 0,
    process_time DATETIME,
    load_log MEDIUMTEXT,
    ptitle VARCHAR(255),
    regtype INT NOT NULL DEFAULT 0,
    pt INT NOT NULL DEFAULT 0
);

-- number and IP resources of modules (admin.resource): the tables number_resource[_category|_use]_<mid> and
-- ip_resource[_category|_use]_<mid> are created by the server; an IP module instance whose resources it keeps
INSERT INTO module (name, title) VALUES ('ipn', 'IPN');
INSERT INTO module_config (mid, config) SELECT id, '' FROM module WHERE name='ipn';
