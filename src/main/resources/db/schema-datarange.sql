-- [E] data ranges of posts (datarange.DataRangeServiceImpl, statements in mapper/datarange.xml)

-- the data a post may see, per range type (drkey: mktid / catid / mainid ...); isall Y = the data and all below it
CREATE TABLE IF NOT EXISTS postdatarangedata (
    entid      BIGINT       NOT NULL,
    postid     VARCHAR(64)  NOT NULL,
    drkey      VARCHAR(32)  NOT NULL,
    dataid     VARCHAR(64)  NOT NULL,
    datacode   VARCHAR(64),
    isall      CHAR(1)      NOT NULL DEFAULT 'N',
    ph_time    DATETIME,
    KEY idx_postdatarangedata (entid, postid, drkey)
);

-- range types: keycol = column of postdatarangedata whose values are listed; sl/el mark the column in a table's
-- wherestr; wherestr = sub-condition used past MAX_DATARANGE_NUM values; allsubwhere = condition for isall Y
CREATE TABLE IF NOT EXISTS datarangekey (
    keycode     VARCHAR(32)   NOT NULL PRIMARY KEY,
    keycol      VARCHAR(32)   NOT NULL DEFAULT 'datacode',
    sl          VARCHAR(64)   NOT NULL,
    el          VARCHAR(64)   NOT NULL,
    wherestr    VARCHAR(1000) NOT NULL DEFAULT '',
    allsubwhere VARCHAR(1000)
);

INSERT IGNORE INTO datarangekey (keycode, keycol, sl, el, wherestr, allsubwhere) VALUES
 ('mktid',  'datacode', '<mktid>',  '</mktid>',  ' in (select datacode from postdatarangedata where entid=#{entid} and postid=#{postid} and drkey=''mktid'')',  ' like concat(#{dataid},''%'')'),
 ('catid',  'datacode', '<catid>',  '</catid>',  ' in (select datacode from postdatarangedata where entid=#{entid} and postid=#{postid} and drkey=''catid'')',  ' like concat(#{dataid},''%'')'),
 ('mainid', 'datacode', '<mainid>', '</mainid>', ' in (select datacode from postdatarangedata where entid=#{entid} and postid=#{postid} and drkey=''mainid'')', ' like concat(#{dataid},''%'')');

-- the tables filtered by data range, with their condition template, e.g. '<mktid>shopcode</mktid>'
CREATE TABLE IF NOT EXISTS datarangeconfig (
    tablename  VARCHAR(100)  NOT NULL PRIMARY KEY,
    wherestr   VARCHAR(2000) NOT NULL
);

-- the resulting condition per post and table (read by datarange get, cached under OCP:DR:<ent>:<post>)
CREATE TABLE IF NOT EXISTS datarange (
    entid      BIGINT        NOT NULL,
    postid     VARCHAR(64)   NOT NULL,
    tablename  VARCHAR(100)  NOT NULL,
    wherestr   TEXT,
    ph_time    DATETIME,
    KEY idx_datarange (entid, postid)
);
