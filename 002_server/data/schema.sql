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
    status INT NOT NULL DEFAULT 0,
    comment_pattern_id INT NOT NULL DEFAULT 0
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

-- scheduled tasks and contract comment patterns
-- mm, dm, dw, hh, min: bit sets (Utils.packValues; months, days and weekdays (1 = Monday) from 1, hours and
-- minutes from 0), 0 = any; module_id "0" the kernel, "<mid>" a module, "p<uid>" a plugin; status 1 = on
CREATE TABLE scheduled_class (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    class VARCHAR(255) NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE scheduled_tasks (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mm BIGINT NOT NULL DEFAULT 0,
    dm BIGINT NOT NULL DEFAULT 0,
    dw BIGINT NOT NULL DEFAULT 0,
    hh BIGINT NOT NULL DEFAULT 0,
    min BIGINT NOT NULL DEFAULT 0,
    date1 DATE,
    date2 DATE,
    status INT NOT NULL DEFAULT 0,
    class_id INT NOT NULL DEFAULT 0,
    class VARCHAR(255),
    module_id VARCHAR(20),
    prior INT NOT NULL DEFAULT 1,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    params TEXT
);
-- contract.comment_pattern_id names the pattern its comment is made from: ${title}, ${param:N}
CREATE TABLE contract_comment_patterns (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    pat TEXT
);
-- text parameters of contracts
CREATE TABLE contract_parameter_type_1 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255),
    PRIMARY KEY (cid, pid)
);

-- mobile reports
CREATE TABLE contract_payment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    dt DATE,
    pt INT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    uid INT NOT NULL DEFAULT 0
);
-- contract statuses: contract.status is the id
CREATE TABLE contract_status (
    id INT NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
INSERT INTO contract_status (id, title) VALUES (0, 'Активен'), (1, 'В отключении'), (2, 'Отключен'), (3, 'Закрыт');
