-- [H] task messages: DBMessageHandle / RocketMqMessageHandle (new, being consumed, done, failed past the retry count)
CREATE TABLE IF NOT EXISTS task_message (
  id BIGINT NOT NULL,
  ent_id BIGINT NOT NULL DEFAULT 0,
  topic VARCHAR(60) NOT NULL,
  event VARCHAR(60),
  keyvalue VARCHAR(200),
  data LONGTEXT,
  status VARCHAR(20),
  msg TEXT,
  retryCount INT NOT NULL DEFAULT 0,
  createdate DATETIME,
  delaydate DATETIME,
  execdate DATETIME,
  execnode VARCHAR(200),
  PRIMARY KEY (id),
  KEY idx_task_message_pull (topic, status, delaydate),
  KEY idx_task_message_node (topic, status, execnode)
);

CREATE TABLE IF NOT EXISTS task_message_success (
  id BIGINT NOT NULL,
  ent_id BIGINT NOT NULL DEFAULT 0,
  topic VARCHAR(60) NOT NULL,
  event VARCHAR(60),
  keyvalue VARCHAR(200),
  data LONGTEXT,
  status VARCHAR(20),
  msg TEXT,
  retryCount INT NOT NULL DEFAULT 0,
  createdate DATETIME,
  delaydate DATETIME,
  execdate DATETIME,
  execnode VARCHAR(200),
  KEY idx_task_message_success_id (id),
  KEY idx_task_message_success_key (keyvalue, status)
);

CREATE TABLE IF NOT EXISTS task_message_error (
  id BIGINT NOT NULL,
  ent_id BIGINT NOT NULL DEFAULT 0,
  topic VARCHAR(60) NOT NULL,
  event VARCHAR(60),
  keyvalue VARCHAR(200),
  data LONGTEXT,
  status VARCHAR(20),
  msg TEXT,
  retryCount INT NOT NULL DEFAULT 0,
  createdate DATETIME,
  delaydate DATETIME,
  execdate DATETIME,
  execnode VARCHAR(200),
  KEY idx_task_message_error_id (id),
  KEY idx_task_message_error_key (keyvalue, status)
);

