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

-- logs, journals, news (issue 7)
-- The executer logs every request it serves in the month table query_log_<yyyyMM>, created on demand:
--   user INT, ip VARCHAR(50), dt DATETIME, query TEXT, cid INT, module VARCHAR(100), action VARCHAR(100).
-- The web cabinets' request log is the month table web_query_log_<yyyyMM>:
--   dtime DATETIME, cid INT, c_title VARCHAR(150), ip VARCHAR(50), m_title VARCHAR(255), query TEXT.

-- the actions the users may be granted, by module and action name
CREATE TABLE user_module_action (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    description VARCHAR(255) NOT NULL DEFAULT '',
    module VARCHAR(100) NOT NULL,
    action VARCHAR(100) NOT NULL
);

-- logons to the contracts' web cabinets
CREATE TABLE contract_logon_ok (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dt DATETIME NOT NULL,
    cid INT NOT NULL DEFAULT 0,
    ip VARCHAR(50) NOT NULL DEFAULT '',
    session_id VARCHAR(100) NOT NULL DEFAULT '',
    password_type VARCHAR(50) NOT NULL DEFAULT ''
);
CREATE TABLE contract_logon_error (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dt DATETIME NOT NULL,
    cid INT NOT NULL DEFAULT 0,
    ip VARCHAR(50) NOT NULL DEFAULT '',
    login VARCHAR(100) NOT NULL DEFAULT '',
    error_code INT NOT NULL DEFAULT 0,
    request_data TEXT
);

-- the errors of the periodic recalculations, one row for each run of a module and month
CREATE TABLE periodic_errors (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    calc_date DATE,
    subject VARCHAR(255) NOT NULL DEFAULT '',
    text TEXT,
    marker VARCHAR(100) NOT NULL DEFAULT '',
    reg_time DATE
);

-- news for the contracts; gr is the mask of the contract groups
CREATE TABLE news (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dt DATE,
    title VARCHAR(255) NOT NULL DEFAULT '',
    txt TEXT,
    gr BIGINT NOT NULL DEFAULT 0
);
