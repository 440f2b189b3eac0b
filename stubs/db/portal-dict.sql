-- Stand-in for the portal's dictionary table (the platform's portal program keeps the dictionaries; this service only
-- reads them): what the virtual fields of the report queries look up (calnotor.virtualfield.* in application.properties,
-- type dict: ent_id, dict_group_code = the field's dtcode, dict_code = the row's code; rows of ent_id 0 serve every ent_id).
-- Load it into the service's database:  mysql -h127.0.0.1 -uocp -pocp <database> < stubs/db/portal-dict.sql
CREATE TABLE IF NOT EXISTS dict (
    ent_id          BIGINT       NOT NULL DEFAULT 0,
    dict_group_code VARCHAR(64)  NOT NULL,
    dict_code       VARCHAR(64)  NOT NULL,
    dict_name       VARCHAR(200),
    PRIMARY KEY (ent_id, dict_group_code, dict_code)
);
INSERT IGNORE INTO dict (ent_id, dict_group_code, dict_code, dict_name) VALUES
    (0, 'CUST_TYPE', '01', 'Member'),
    (0, 'CUST_TYPE', '02', 'Walk-in'),
    (1, 'CUST_TYPE', '02', 'Walk-in customer'),
    (0, 'INVOICE_TYPE', 'P', 'Paper'),
    (0, 'INVOICE_TYPE', 'E', 'Electronic');
