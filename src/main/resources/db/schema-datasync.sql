-- [I] 数据同步(DxpDataSync): 同步命令定义, 包号序列, 同步请求及其明细
CREATE TABLE IF NOT EXISTS trans_cmddef (
  cmdid VARCHAR(64) NOT NULL,
  cmdname VARCHAR(255),
  keycol VARCHAR(64),
  targets VARCHAR(1000),
  targetsobj VARCHAR(128),
  reqtype INT NOT NULL DEFAULT 0,
  sheettype VARCHAR(64),
  localtype VARCHAR(64),
  opsql VARCHAR(2000),
  oasql VARCHAR(2000),
  ipsql VARCHAR(2000),
  iasql VARCHAR(2000),
  fromtables VARCHAR(1000),
  totables VARCHAR(1000),
  fromkeycols VARCHAR(1000),
  PRIMARY KEY (cmdid)
);

CREATE TABLE IF NOT EXISTS trans_next_value (
  term VARCHAR(64) NOT NULL,
  next_value BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (term)
);

CREATE TABLE IF NOT EXISTS trans_req (
  reqid BIGINT NOT NULL,
  reqtype INT,
  targetid VARCHAR(64),
  sheettype VARCHAR(64),
  localtype VARCHAR(64),
  executeflag INT NOT NULL DEFAULT 0,
  reqdate DATETIME,
  opsql TEXT,
  oasql TEXT,
  ipsql TEXT,
  iasql TEXT,
  description VARCHAR(255),
  filename VARCHAR(255),
  reply INT NOT NULL DEFAULT 0,
  senddate DATETIME,
  sendcount INT NOT NULL DEFAULT 0,
  cmdid VARCHAR(64),
  keyvalue VARCHAR(255),
  pri INT NOT NULL DEFAULT 0,
  PRIMARY KEY (reqid)
);

CREATE TABLE IF NOT EXISTS trans_reqitems (
  reqid BIGINT NOT NULL,
  id INT NOT NULL,
  nodename VARCHAR(128),
  outsql TEXT,
  PRIMARY KEY (reqid, id)
);
