-- Stand-in for DBUSRPUB, the platform's public database (a host of the platform, not rebuilt here): what the bill
-- service (008 billservice/BillCommonServiceImpl) calls in it: the pre-approval check SP_BILLAPPROVE (the stand-in
-- records the call and passes), the notices INSERT_NOTIFICATION (stored in table notification) and the approvers of
-- a store per bill module (table billauditor, read by the statement select_billauditor of mapper/bill.xml).
-- Re-runnable. Load it (as root; .ci/services.sh does):  mariadb < stubs/db/dbusrpub.sql
CREATE DATABASE IF NOT EXISTS DBUSRPUB;

-- the calls of the pre-approval check; MyISAM keeps them when the caller rolls its check back (as it does when it passes)
CREATE TABLE IF NOT EXISTS DBUSRPUB.billapprove (
    billno   VARCHAR(64),
    user     VARCHAR(64),
    moduleid VARCHAR(32),
    calltime DATETIME
) ENGINE=MyISAM;

CREATE OR REPLACE PROCEDURE DBUSRPUB.SP_BILLAPPROVE(IN p_billno VARCHAR(64), IN p_user VARCHAR(64), IN p_moduleid VARCHAR(32))
    INSERT INTO DBUSRPUB.billapprove (billno, user, moduleid, calltime) VALUES (p_billno, p_user, p_moduleid, NOW());

-- notices to a user (postid, userid) about a bill
CREATE TABLE IF NOT EXISTS DBUSRPUB.notification (
    postid   VARCHAR(64),
    userid   VARCHAR(64),
    moduleid VARCHAR(32),
    billno   VARCHAR(64),
    notiinfo VARCHAR(512),
    title    VARCHAR(128),
    notitype VARCHAR(64),
    notitime DATETIME,
    KEY idx_notification_billno (billno)
);

CREATE OR REPLACE PROCEDURE DBUSRPUB.INSERT_NOTIFICATION(IN p_postid VARCHAR(64), IN p_userid VARCHAR(64), IN p_moduleid VARCHAR(32),
        IN p_billno VARCHAR(64), IN p_notiinfo VARCHAR(512), IN p_title VARCHAR(128), IN p_notitype VARCHAR(64))
    INSERT INTO DBUSRPUB.notification (postid, userid, moduleid, billno, notiinfo, title, notitype, notitime)
    VALUES (p_postid, p_userid, p_moduleid, p_billno, p_notiinfo, p_title, p_notitype, NOW());

-- the approvers (post and user) of a store (muid) for a bill module
CREATE TABLE IF NOT EXISTS DBUSRPUB.billauditor (
    muid     VARCHAR(64) NOT NULL,
    moduleid VARCHAR(32) NOT NULL,
    postid   VARCHAR(64) NOT NULL,
    userid   VARCHAR(64) NOT NULL,
    PRIMARY KEY (muid, moduleid, postid, userid)
);
