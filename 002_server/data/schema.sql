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
    fc INT NOT NULL DEFAULT 0,
    pfid INT NOT NULL DEFAULT 0,
    del TINYINT NOT NULL DEFAULT 0,
    scid INT NOT NULL DEFAULT 0,
    sub_list VARCHAR(255) NOT NULL DEFAULT ''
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

-- reports
-- services of the modules
CREATE TABLE service (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    mid INT NOT NULL DEFAULT 0
);
-- charges of the contracts' services per month (mm 1..12)
CREATE TABLE contract_account (
    cid INT NOT NULL,
    sid INT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    KEY cid(cid)
);
CREATE TABLE contract_payment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    dt DATE,
    pt INT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    uid INT NOT NULL DEFAULT 0
);
CREATE TABLE contract_charge (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    dt DATE,
    pt INT NOT NULL DEFAULT 0,
    comment VARCHAR(255) NOT NULL DEFAULT '',
    uid INT NOT NULL DEFAULT 0
);
-- tariff plans and the contracts' plans from date1 to date2 (NULL: open)
CREATE TABLE tariff_plan (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE contract_tariff (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    tpid INT NOT NULL,
    date1 DATE,
    date2 DATE
);
-- contract parameter values: 1 text, 2 address, 6 date, 7 list, 8 contract, phone
CREATE TABLE contract_parameter_type_1 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE contract_parameter_type_2 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    flat VARCHAR(20) NOT NULL DEFAULT '',
    room VARCHAR(20) NOT NULL DEFAULT ''
);
CREATE TABLE contract_parameter_type_6 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val DATE
);
CREATE TABLE contract_parameter_type_7 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0
);
CREATE TABLE contract_parameter_type_8 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0
);
CREATE TABLE contract_parameter_type_phone (
    cid INT NOT NULL,
    pid INT NOT NULL,
    value VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE address_street (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE address_house (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    streetid INT NOT NULL DEFAULT 0,
    house INT NOT NULL DEFAULT 0,
    frac VARCHAR(20) NOT NULL DEFAULT ''
);
-- named sets of contracts for the contract base report (reports ReportContractBase)
CREATE TABLE report_contractbase_dumps (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(100) NOT NULL
);
CREATE TABLE report_contractbase_dump_values (
    dump_id INT NOT NULL,
    cid INT NOT NULL,
    KEY dump_id(dump_id),
    KEY cid(cid)
);
-- the problem register of the crm plugin
CREATE TABLE register_problem (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    open_uid INT NOT NULL DEFAULT 0,
    open_dt DATETIME,
    close_uid INT NOT NULL DEFAULT 0,
    close_dt DATETIME,
    cat INT NOT NULL DEFAULT 0,
    comment TEXT
);
CREATE TABLE register_call (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    rpid INT NOT NULL,
    cid INT NOT NULL
);
CREATE TABLE register_category (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE register_problem_group (
    riid INT NOT NULL,
    gid INT NOT NULL
);
CREATE TABLE register_executor (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE register_problem_executor (
    rid INT NOT NULL,
    eid INT NOT NULL
);
-- the dynamic code store: classes (package.Name) and resources (package.name:ext) whose files lie in dyncode/
CREATE TABLE dynamic_code (
    class_name VARCHAR(255) NOT NULL PRIMARY KEY
);
