-- [J] excel import / export and report tables (re-runnable); imperrmsg (import errors) is in schema-component.sql

-- excel import configuration of a module (ModuleImpConfigHeadBean, bean "moduleimpconfigsrv"): one row per import (eid);
-- uniquecolumn / isnorepeatfield: comma separated fields that may not repeat within a file; tiprowcol: the field
-- that names a row in error messages; esubmit Y: bad rows go to imperrmsg and the good ones are imported,
-- otherwise any bad row stops the import; temptable: the staging table the good rows are inserted into
CREATE TABLE IF NOT EXISTS moduleimpconfighead (
    ph_key          BIGINT       NOT NULL PRIMARY KEY,
    ent_id          BIGINT       NOT NULL DEFAULT 0,
    ph_timestamp    DATETIME,
    eid             VARCHAR(64)  NOT NULL,
    moduleid        VARCHAR(32)  NOT NULL,
    ename           VARCHAR(128),
    uniquecolumn    VARCHAR(255),
    isnorepeatfield VARCHAR(255),
    tiprowcol       VARCHAR(64),
    esubmit         CHAR(1)      DEFAULT 'N',
    temptable       VARCHAR(64),
    UNIQUE KEY uk_moduleimpconfighead (ent_id, eid),
    KEY idx_moduleimpconfighead_module (ent_id, moduleid)
);

-- its columns (ModuleImpConfigDetBean): isorder = column position in the sheet (1 = first); field_datatype S string,
-- N number, D date (format, default yyyy-MM-dd); isnonullfield Y required; defaultparam Y: not in the sheet,
-- defaultvalue is put into every row
CREATE TABLE IF NOT EXISTS moduleimpconfigdet (
    ph_key         BIGINT       NOT NULL PRIMARY KEY,
    ent_id         BIGINT       NOT NULL DEFAULT 0,
    ph_timestamp   DATETIME,
    eid            VARCHAR(64)  NOT NULL,
    field          VARCHAR(64)  NOT NULL,
    field_name     VARCHAR(128),
    field_datatype CHAR(1)      DEFAULT 'S',
    isorder        INT          NOT NULL DEFAULT 0,
    isnonullfield  CHAR(1)      DEFAULT 'N',
    defaultparam   CHAR(1)      DEFAULT 'N',
    defaultvalue   VARCHAR(255),
    format         VARCHAR(64),
    KEY idx_moduleimpconfigdet (ent_id, eid)
);

-- market sales report data (bean.rptdata.MarketSalesBean): queried by mapper/report.xml (report.marketsales*)
CREATE TABLE IF NOT EXISTS rpt_market_sales (
    ent_id            BIGINT        NOT NULL DEFAULT 0,
    mktid             VARCHAR(32),
    jygs              VARCHAR(32),
    sale_day          DATE,
    ctype             VARCHAR(32),
    sale_money        DECIMAL(16,2) DEFAULT 0,
    ordsnum           INT           DEFAULT 0,
    custsnum          INT           DEFAULT 0,
    full_coupon_money DECIMAL(16,2) DEFAULT 0,
    invoice_type      VARCHAR(16),
    KEY idx_rpt_market_sales (ent_id, sale_day, mktid)
);

-- staging table of the market sales import (temptable of its import configuration): the columns are the configured
-- fields, text as read from the sheet; the module's service takes the rows on (afterExcelImport)
CREATE TABLE IF NOT EXISTS rpt_market_sales_imp (
    ent_id            BIGINT       NOT NULL DEFAULT 0,
    rowno             VARCHAR(16),
    mktid             VARCHAR(32),
    jygs              VARCHAR(32),
    sale_day          VARCHAR(32),
    ctype             VARCHAR(32),
    sale_money        VARCHAR(32),
    ordsnum           VARCHAR(32),
    custsnum          VARCHAR(32),
    full_coupon_money VARCHAR(32),
    invoice_type      VARCHAR(16),
    KEY idx_rpt_market_sales_imp (ent_id, mktid)
);
