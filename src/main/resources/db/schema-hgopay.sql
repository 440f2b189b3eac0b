-- [E] failed payment checks of util.HgoPayUtils (entity.OrderFailureLogBean, collection "ompwork.order_failure_log")
CREATE DATABASE IF NOT EXISTS ompwork;

CREATE TABLE IF NOT EXISTS ompwork.order_failure_log (
    ph_key        BIGINT       NOT NULL PRIMARY KEY,
    ent_id        BIGINT       NOT NULL DEFAULT 0,
    business_type VARCHAR(16),
    gh_state      VARCHAR(64),
    orderno       VARCHAR(64),
    request_time  DATETIME,
    query_string  TEXT,
    error_cause   TEXT,
    tmdd          BIGINT       DEFAULT 0
);
