-- [G] locks and limits: access-limit rules (global.AccessLimitBean), read by @AutoAccesslimit through GlobalConfig;
-- a method without a row gets one written with its annotation's values, a row changed here overrides them
CREATE TABLE IF NOT EXISTS accesslimit (
    `key`            VARCHAR(200) NOT NULL PRIMARY KEY,
    limitMode        INT          NOT NULL DEFAULT 0,
    permitsPerSecond INT          NOT NULL DEFAULT 0,
    warmUpPeriod     INT          NOT NULL DEFAULT 0,
    tcrd             BIGINT       NOT NULL DEFAULT 0,
    tmdd             BIGINT       NOT NULL DEFAULT 0
);
