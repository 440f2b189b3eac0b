-- [B] storage: tables read and written by the storage jobs (UI config, dictionary, change data, multi-level master data)

-- page configuration per module; moduleid 0 holds the defaults (uiconfigs.getPageConfig)
CREATE TABLE IF NOT EXISTS pageconfig (
    ph_key     BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    moduleid   BIGINT       NOT NULL DEFAULT 0,
    conf       TEXT,
    KEY idx_pageconfig_module (moduleid)
);

-- dictionary details (dict.DictDetailBean, globalDictUtils)
CREATE TABLE IF NOT EXISTS dictdetail (
    ph_key     BIGINT       NOT NULL PRIMARY KEY,
    ent_id     BIGINT       NOT NULL DEFAULT 0,
    dtcode     VARCHAR(64),
    ddcode     VARCHAR(64),
    ddname     VARCHAR(200),
    ddename    VARCHAR(200),
    ddvalue    VARCHAR(200),
    ddflag     VARCHAR(10),
    ddpcode    VARCHAR(64),
    ddislast   VARCHAR(10),
    ddorderno  INT          DEFAULT 0,
    ddissys    VARCHAR(10),
    ddnpro1    DECIMAL(18,4) DEFAULT 0,
    ddnpro2    DECIMAL(18,4) DEFAULT 0,
    ddnpro3    DECIMAL(18,4) DEFAULT 0,
    ddnpro4    DECIMAL(18,4) DEFAULT 0,
    ddnpro5    DECIMAL(18,4) DEFAULT 0,
    ddcpro1    VARCHAR(200),
    ddcpro2    VARCHAR(200),
    ddcpro3    VARCHAR(200),
    ddcpro4    VARCHAR(200),
    ddcpro5    VARCHAR(200),
    KEY idx_dictdetail_type (ent_id, dtcode)
);

-- which fields a change text covers (ocp.common.changedata): ckeys only these, else all but ekeys
CREATE TABLE IF NOT EXISTS changedataconfig (
    ph_key     BIGINT       NOT NULL PRIMARY KEY,
    ent_id     BIGINT       NOT NULL DEFAULT 0,
    cid        VARCHAR(64),
    objectname VARCHAR(100),
    ckeys      VARCHAR(2000),
    ekeys      VARCHAR(2000),
    maxlength  INT          DEFAULT 0,
    status     CHAR(1)      DEFAULT 'Y',
    KEY idx_changedataconfig (ent_id, objectname)
);

-- multi-level master data (dict.MultilevelMdmRepo / mdmServiceDBImplV2)
CREATE TABLE IF NOT EXISTS mdm_level (
    ent_id       BIGINT       NOT NULL DEFAULT 0,
    builder_type VARCHAR(32)  NOT NULL,
    jygs         VARCHAR(32)  NOT NULL DEFAULT '',
    ori_code     VARCHAR(64)  NOT NULL,
    code         VARCHAR(64),
    name         VARCHAR(200),
    level        INT          DEFAULT 1,
    parent_id    VARCHAR(64),
    is_parent    VARCHAR(10),
    l0_code      VARCHAR(64),
    l0_name      VARCHAR(200),
    l1_code      VARCHAR(64),
    l1_name      VARCHAR(200),
    l2_code      VARCHAR(64),
    l2_name      VARCHAR(200),
    l3_code      VARCHAR(64),
    l3_name      VARCHAR(200),
    l4_code      VARCHAR(64),
    l4_name      VARCHAR(200),
    l5_code      VARCHAR(64),
    l5_name      VARCHAR(200),
    PRIMARY KEY (ent_id, builder_type, jygs, ori_code)
);
