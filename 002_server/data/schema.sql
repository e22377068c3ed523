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
    pgid INT NOT NULL DEFAULT 0,
    date1 DATE,
    date2 DATE,
    status INT NOT NULL DEFAULT 0,
    comment_pattern_id INT NOT NULL DEFAULT 0,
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

-- user groups, access rights, menu restrictions, the client's table layouts
-- groups of users (admin), their sub-groups, members and the actions (user_module_action.id) granted
CREATE TABLE user_group (
    gr_code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    gr_name VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE user_group_entry (
    gr_code INT NOT NULL,
    parent_gr_code INT NOT NULL
);
CREATE TABLE user_group_access (
    gr_code INT NOT NULL,
    ma_id INT NOT NULL
);
CREATE TABLE user_user_access (
    user_id INT NOT NULL,
    ma_id INT NOT NULL
);
CREATE TABLE user_group_member (
    user_id INT NOT NULL,
    gr_code INT NOT NULL
);
-- the actions of the modules that rights are given on
CREATE TABLE user_module_action (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    description VARCHAR(255) NOT NULL DEFAULT '',
    module VARCHAR(100) NOT NULL,
    action VARCHAR(100) NOT NULL
);
-- saved layouts of the client's tables; userId 0 holds the defaults
CREATE TABLE user_tables (
    userId INT NOT NULL,
    table_module VARCHAR(100) NOT NULL,
    table_id VARCHAR(100) NOT NULL,
    widths TEXT,
    positions TEXT,
    hiddens TEXT
);
-- security groups: contract groups mask cgr with its mode, contract (pids) and object (opids) parameters
CREATE TABLE bgs_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    comment TEXT,
    cgr BIGINT NOT NULL DEFAULT 0,
    cgr_mode INT NOT NULL DEFAULT 1,
    pids TEXT,
    opids TEXT
);
-- permitted actions (aid of actions/<module>.xml) of a security group and of a user; mid is the module id
CREATE TABLE bgs_group_action (
    gid INT NOT NULL,
    mid VARCHAR(50) NOT NULL,
    aid INT NOT NULL,
    KEY gid(gid)
);
CREATE TABLE bgs_user_action (
    uid INT NOT NULL,
    mid VARCHAR(50) NOT NULL,
    aid INT NOT NULL,
    KEY uid(uid)
);
-- members of the security groups
CREATE TABLE bgs_user_group (
    uid INT NOT NULL,
    gid INT NOT NULL,
    KEY uid(uid),
    KEY gid(gid)
);
-- menu restrictions of a security group and of a user: menu_id is a menu id or "menuId.itemId", hide 1 hides it
CREATE TABLE bgs_group_menu (
    gid INT NOT NULL,
    menu_id VARCHAR(255) NOT NULL,
    hide TINYINT NOT NULL DEFAULT 1,
    KEY gid(gid)
);
CREATE TABLE bgs_user_menu (
    uid INT NOT NULL,
    menu_id VARCHAR(255) NOT NULL,
    hide TINYINT NOT NULL DEFAULT 1,
    KEY uid(uid)
);

-- logs, journals, news
-- The executer logs every request it serves in the month table query_log_<yyyyMM>, created on demand:
--   user INT, ip VARCHAR(50), dt DATETIME, query MEDIUMTEXT, cid INT, module VARCHAR(100), action VARCHAR(100).
-- The web cabinets' request log is the month table web_query_log_<yyyyMM>:
--   dtime DATETIME, cid INT, c_title VARCHAR(150), ip VARCHAR(50), m_title VARCHAR(255), query TEXT.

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

-- contract parameters, parameter groups, directories, closed period
-- contract parameters: pt is the type (1 text .. 11 multi-list), flags 1 history, 2 write, 4 read, 8 always visible
CREATE TABLE contract_parameters_pref (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pt INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT '',
    sort INT NOT NULL DEFAULT 0,
    script TEXT,
    flags TINYINT NOT NULL DEFAULT 0
);
-- changes of the contracts' parameter values
CREATE TABLE contract_parameter_log (
    cid INT NOT NULL,
    pid INT NOT NULL,
    dt DATETIME,
    user_id INT NOT NULL DEFAULT 0,
    value TEXT
);
-- list (type 7) and multi-list (type 11) parameters: the value dictionaries and the contracts' values;
-- val < 1 is a contract's own text in custom_value
CREATE TABLE contract_parameter_type_7_values (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE contract_parameter_type_7 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255),
    PRIMARY KEY (cid, pid)
);
CREATE TABLE contract_parameter_type_multilist_values (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid INT NOT NULL,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE contract_parameter_type_multilist_item (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val INT NOT NULL DEFAULT 0,
    custom_value VARCHAR(255)
);
-- groups of contract parameters (contract.pgid, contract_pattern.pgid) and their members
CREATE TABLE contract_parameter_group_name (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE contract_parameter_group (
    gid INT NOT NULL,
    pid INT NOT NULL
);
-- contract patterns
CREATE TABLE contract_pattern (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    pgid INT NOT NULL DEFAULT 0
);
-- directories of ListDirectory: service kinds of parameter type 4 (mode 11), scripts (15); comment patterns (17) are contract_comment_patterns
CREATE TABLE contract_parameter_type_4_directory (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE script (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
-- the closed period of each type (1 the main one): no change is allowed up to this date
CREATE TABLE closed_date (
    type INT NOT NULL PRIMARY KEY,
    date DATE
);

-- address directory: countries, cities, areas, quarters, streets, houses; contract and object addresses
CREATE TABLE address_country (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE address_city (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    country_id INT NOT NULL DEFAULT 0,
    pos INT NOT NULL DEFAULT 1
);
CREATE TABLE address_area (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    cityid INT
);
-- gid: the register group of the quarter (setting ufanet with a table register_group)
CREATE TABLE address_quarter (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    cityid INT,
    gid INT NOT NULL DEFAULT 0
);
CREATE TABLE address_street (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    cityid INT,
    p_index VARCHAR(20)
);
CREATE TABLE address_house (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    areaid INT NOT NULL DEFAULT 0,
    quarterid INT NOT NULL DEFAULT 0,
    streetid INT NOT NULL DEFAULT 0,
    house INT NOT NULL DEFAULT 0,
    frac VARCHAR(30) NOT NULL DEFAULT '',
    box_index VARCHAR(20),
    amount INT NOT NULL DEFAULT 0,
    comment VARCHAR(255),
    dt DATE,
    pod_diapazon VARCHAR(255),
    KEY streetid (streetid)
);
-- extra parameters of an item: table_id is the item's table (address_city, ...), keys from setup address.<type>
CREATE TABLE address_config (
    table_id VARCHAR(50) NOT NULL,
    record_id INT NOT NULL,
    `key` VARCHAR(100) NOT NULL,
    value TEXT,
    KEY record (table_id, record_id)
);
-- address parameters (type 2) of contracts: hid the house (< 1 an own address text), pod and floor -1 unset,
-- address the text made in the format addrs.format*; format_key its key
CREATE TABLE contract_parameter_type_2 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    flat VARCHAR(20),
    room VARCHAR(20),
    pod INT NOT NULL DEFAULT -1,
    floor INT NOT NULL DEFAULT -1,
    address VARCHAR(500),
    comment VARCHAR(255),
    format_key VARCHAR(100),
    PRIMARY KEY (cid, pid),
    KEY hid (hid)
);
-- contract objects, their parameters (type 4 the address) and address values
CREATE TABLE object (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE object_param (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT '',
    type INT NOT NULL DEFAULT 0
);
CREATE TABLE object_param_value_address (
    object_id INT NOT NULL,
    param_id INT NOT NULL,
    hid INT NOT NULL DEFAULT 0,
    flat VARCHAR(20),
    room VARCHAR(20),
    pod INT NOT NULL DEFAULT -1,
    floor INT NOT NULL DEFAULT -1,
    address VARCHAR(500),
    comment VARCHAR(255),
    PRIMARY KEY (object_id, param_id)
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
-- ip_resource[_category|_use]_<mid> are created by the server; the IP module instance whose resources it keeps is ipn (mid 4, below)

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
-- contract parameter values: 6 date, 8 contract, phone
CREATE TABLE contract_parameter_type_6 (
    cid INT NOT NULL,
    pid INT NOT NULL,
    val DATE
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
-- the crm plugin: GetModules lists it by its id (installed module name), the prefix of its reports
INSERT INTO installed_modules (id, name, title, version, type, enabled, package_server, package_client)
    VALUES (8, 'ru.seltevo.bgbilling.plugins.crm', 'CRM', '1.0', 'plugin', 1, 'ru.seltevo.bgbilling.plugins.crm.server', 'ru.seltevo.bgbilling.plugins.crm.client');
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
INSERT INTO dynamic_code (class_name) VALUES ('custom.reports.custom_dyn_list:rep.xml');

-- reports of the modules: card (mid 2), dialup (3), ipn (4), phone (5), voice (6), voiceip (7)
INSERT INTO installed_modules (id, name, title, version, type, enabled, package_server, package_client) VALUES
    (2, 'card', 'Карточки', '1.0', 'module', 1, 'seltevo.billing.server.card', 'seltevo.billing.module.card'),
    (3, 'dialup', 'Dialup', '1.0', 'module', 1, 'seltevo.billing.server.dialup', 'seltevo.billing.module.dialup'),
    (4, 'ipn', 'IPN', '1.0', 'module', 1, 'seltevo.billing.server.ipn', 'seltevo.billing.module.ipn'),
    (5, 'phone', 'Телефония', '1.0', 'module', 1, 'seltevo.billing.server.phone', 'seltevo.billing.module.phone'),
    (6, 'voice', 'Голос', '1.0', 'module', 1, 'seltevo.billing.server.voice', 'seltevo.billing.module.voice'),
    (7, 'voiceip', 'VoIP', '1.0', 'module', 1, 'seltevo.billing.server.voiceip', 'seltevo.billing.module.voiceip');
INSERT INTO module (id, name, title) VALUES (2, 'card', 'Карточки'), (3, 'dialup', 'Dialup'), (4, 'ipn', 'IPN'),
    (5, 'phone', 'Телефония'), (6, 'voice', 'Голос'), (7, 'voiceip', 'VoIP');
INSERT INTO module_config (mid, config) VALUES (2, ''), (3, ''), (4, ''), (5, ''), (6, ''), (7, '');
-- the tables of a module instance end in _<mid>; its month tables <base>_<mid>_<yyyyMM>
-- (ServerUtils.getModuleMonthTableName) are made LIKE the table <base>_<mid>_month of this layout
-- card: dealers and their cards; d_date given to the dealer, date activated, status > 1 activated
CREATE TABLE card_dealer_2 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE card_data_2 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    did INT NOT NULL,
    d_date DATE,
    date DATETIME,
    status INT NOT NULL DEFAULT 0,
    summa DECIMAL(15,2) NOT NULL DEFAULT 0,
    sid_act INT NOT NULL DEFAULT 0,
    sid_pay INT NOT NULL DEFAULT 0
);
-- dialup: logins, their aliases, access servers; sessions (status 0 active, ipaddr the IPv4 as a number),
-- their traffic or time per service (amount) and their charges
CREATE TABLE user_login_3 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    login VARCHAR(100) NOT NULL DEFAULT ''
);
CREATE TABLE user_alias_3 (
    login_id INT NOT NULL,
    login_alias VARCHAR(100) NOT NULL
);
CREATE TABLE nas_3 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    identifier VARCHAR(100) NOT NULL DEFAULT ''
);
CREATE TABLE log_session_3_month (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    lid INT NOT NULL,
    login_name VARCHAR(100) NOT NULL DEFAULT '',
    session_start DATETIME,
    session_stop DATETIME,
    session_time INT NOT NULL DEFAULT 0,
    session_cost DECIMAL(15,5) NOT NULL DEFAULT 0,
    from_number VARCHAR(50) NOT NULL DEFAULT '',
    to_number VARCHAR(50) NOT NULL DEFAULT '',
    input_octets BIGINT NOT NULL DEFAULT 0,
    output_octets BIGINT NOT NULL DEFAULT 0,
    ipaddr BIGINT NOT NULL DEFAULT 0,
    status INT NOT NULL DEFAULT 0,
    nas_id INT NOT NULL DEFAULT 0
);
CREATE TABLE session_detail_3_month (
    session_id INT NOT NULL,
    cid INT NOT NULL,
    sid INT NOT NULL,
    amount BIGINT NOT NULL DEFAULT 0,
    dtime DATETIME
);
CREATE TABLE session_account_3_month (
    session_id INT NOT NULL,
    sid INT NOT NULL,
    summa DECIMAL(15,5) NOT NULL DEFAULT 0
);
-- ipn: traffic of the contracts per service, day and hour
CREATE TABLE ipn_contract_data_4_month (
    cid INT NOT NULL,
    sid INT NOT NULL,
    amount BIGINT NOT NULL DEFAULT 0,
    dt DATE,
    hh INT NOT NULL DEFAULT 0
);
-- phone: calls per service, time and rounded time in seconds
CREATE TABLE log_session_5_month (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sid INT NOT NULL,
    cid INT NOT NULL,
    hour DATETIME,
    session_time INT NOT NULL DEFAULT 0,
    round_session_time INT NOT NULL DEFAULT 0,
    cost DECIMAL(15,5)
);
-- voice: directions and calls (type 1 incoming, 2 outgoing)
CREATE TABLE phone_dest_6 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE log_session_6_month (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    type INT NOT NULL DEFAULT 0,
    dest_code INT NOT NULL DEFAULT 0,
    session_start DATETIME,
    session_time INT NOT NULL DEFAULT 0,
    session_cost DECIMAL(15,5) NOT NULL DEFAULT 0
);
-- voiceip: logins, aliases, directions, calls (type 1 incoming, dc the disconnect cause) and the requests of
-- the server log (lines Attribute=value)
CREATE TABLE user_login_7 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    login VARCHAR(100) NOT NULL DEFAULT ''
);
CREATE TABLE user_alias_7 (
    login_id INT NOT NULL,
    login_alias VARCHAR(100) NOT NULL
);
CREATE TABLE voiceip_dest_7 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE log_session_7_month (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    lid INT NOT NULL,
    lr INT NOT NULL DEFAULT 0,
    session_start DATETIME,
    session_time INT NOT NULL DEFAULT 0,
    session_cost DECIMAL(15,5) NOT NULL DEFAULT 0,
    min_cost DECIMAL(15,5) NOT NULL DEFAULT 0,
    from_number VARCHAR(50) NOT NULL DEFAULT '',
    to_number VARCHAR(50) NOT NULL DEFAULT '',
    dc VARCHAR(20) NOT NULL DEFAULT '',
    type INT NOT NULL DEFAULT 0,
    dest_code INT NOT NULL DEFAULT 0
);
CREATE TABLE log_server_7_month (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    requests TEXT
);

-- mobile reports
-- contract statuses: contract.status is the id
CREATE TABLE contract_status (
    id INT NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
INSERT INTO contract_status (id, title) VALUES (0, 'Активен'), (1, 'В отключении'), (2, 'Отключен'), (3, 'Закрыт');

-- report form fields: the lists the client's report forms ask the modules for (service, tariff_plan,
-- register_executor, register_category, card_dealer_<mid> and nas_<mid> are the reports' tables above)
-- tariff groups and tariff options of the kernel
CREATE TABLE tariff_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE tariff_option (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
-- groups and task types of the crm plugin's register
CREATE TABLE register_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE register_task_type (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
-- fiscal registrators of the cash check plugin
CREATE TABLE cashcheck_registrator (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
-- the inet module (mid 8): its devices, parentId 0 at the top
INSERT INTO installed_modules (name, title, version, type, enabled, package_server, package_client) VALUES
    ('inet', 'Inet', '1.0', 'module', 1, 'seltevo.billing.server.inet', 'seltevo.billing.module.inet');
INSERT INTO module (id, name, title) VALUES (8, 'inet', 'Inet');
INSERT INTO module_config (mid, config) VALUES (8, '');
CREATE TABLE inet_device_8 (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId INT NOT NULL DEFAULT 0,
    title VARCHAR(255) NOT NULL DEFAULT ''
);
