-- [D] bill service tables (re-runnable)
-- A bill head table (one per bill type, named by the @Document of its BillAbstractHeadBean subclass) carries these
-- columns besides its own: ent_id BIGINT, ph_key BIGINT PRIMARY KEY, ph_timestamp DATETIME, billno, billsgno,
-- billmoduleid, billstatus, inputer, inputer_name, inputdate, auditor, auditor_name, auditdate, canceler,
-- canceler_name, canceldate, lastmodby, lastmodby_name.

-- bill modules: the approval flow settings of a bill module (BillCommonServiceImpl.getbillmain, looked up by modeid)
CREATE TABLE IF NOT EXISTS billmain (
    modeid          VARCHAR(32)  NOT NULL PRIMARY KEY,  -- bill module id (billmoduleid)
    billname        VARCHAR(128),                       -- module name
    billwfstartflag VARCHAR(4),                         -- status a bill has before it is submitted (empty = N)
    billisworkflow  VARCHAR(128),                       -- "Y|<processdefkey>": the BPM process (default BPM<modeid>)
    taskid          VARCHAR(64),                        -- set: the pre-approval procedure runs (Oracle only)
    billmktcol      VARCHAR(64),                        -- field of the bill holding its store (approver notices)
    billissendmsg   VARCHAR(4),                         -- Y: notify the store's approvers of a new bill
    billbpmdesr     VARCHAR(255)                        -- fields joined into the process description
);

-- bill operation log (BillOperLogSrvImpl, bean "billoperlog")
CREATE TABLE IF NOT EXISTS billoperlog (
    ph_key        BIGINT       NOT NULL PRIMARY KEY,
    ent_id        BIGINT       NOT NULL DEFAULT 0,
    billkey       BIGINT       NOT NULL DEFAULT 0,
    billno        VARCHAR(64),
    billmoduleid  VARCHAR(32),
    billstatus    VARCHAR(4),
    operate       VARCHAR(32),
    remark        VARCHAR(512),
    operator      VARCHAR(64),
    operator_name VARCHAR(128),
    operdate      DATETIME,
    KEY idx_billoperlog_billno (billno)
);
