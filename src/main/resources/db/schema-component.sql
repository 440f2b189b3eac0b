-- [C] component services tables (re-runnable)

-- numbering rules (GlobRuleSrvImpl, bean "globrulesrv"): ruledef items joined by "|"
-- (#SEQ sequence, #DAY #MON #YEAR #MYEAR dates, #MODULEID module, #<code> an INORule bean, #<field> a bill field,
-- anything else literal); rulesyslen is the length of the whole code. Rows of ent_id 0 serve every ent_id.
CREATE TABLE IF NOT EXISTS globrule (
    ent_id     BIGINT       NOT NULL DEFAULT 0,
    ruleid     VARCHAR(64)  NOT NULL,
    rulename   VARCHAR(128),
    ruledef    VARCHAR(255) NOT NULL,
    rulesyslen INT          NOT NULL DEFAULT 0,
    PRIMARY KEY (ent_id, ruleid)
);

-- current sequence of a rule per rule string (and the date it belongs to)
CREATE TABLE IF NOT EXISTS globruledet (
    ent_id       BIGINT       NOT NULL DEFAULT 0,
    ruleid       VARCHAR(64)  NOT NULL,
    ruletypestr  VARCHAR(191) NOT NULL,
    rulecurseqno BIGINT       NOT NULL DEFAULT 0,
    ruletypeday  VARCHAR(16),
    PRIMARY KEY (ent_id, ruleid, ruletypestr)
);

-- delete check: a row of tabname can't be deleted while table ctabname holds its colname value in ccolname
CREATE TABLE IF NOT EXISTS tablecolcheck (
    tabname  VARCHAR(64) NOT NULL,
    colname  VARCHAR(64) NOT NULL,
    ctabname VARCHAR(64) NOT NULL,
    ccolname VARCHAR(64) NOT NULL,
    PRIMARY KEY (tabname, colname, ctabname, ccolname)
);

-- excel import errors (ImpErrMsgBean, bean "excelimperrsrv")
CREATE TABLE IF NOT EXISTS imperrmsg (
    ph_key       BIGINT       NOT NULL PRIMARY KEY,
    ent_id       BIGINT       NOT NULL DEFAULT 0,
    ph_timestamp DATETIME,
    eid          VARCHAR(64),
    moduleid     VARCHAR(32),
    seqno        BIGINT       NOT NULL DEFAULT 0,
    operuser     VARCHAR(64),
    errcode      VARCHAR(32),
    errmsg       VARCHAR(1024),
    KEY idx_imperrmsg_seqno (ent_id, seqno)
);
