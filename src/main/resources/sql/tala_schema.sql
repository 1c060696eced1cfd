-- Schema of the review plug-in's database (MariaDB / MySQL dialect).
-- Column names keep the case the handlers read them by: select * maps are keyed by exact label.

CREATE TABLE IF NOT EXISTS tala_group (
  group_key        VARCHAR(128)  NOT NULL,
  serial_id        VARCHAR(128)  NOT NULL,
  PRIMARY KEY (group_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tala_review_issue (
  review_id        BIGINT        NOT NULL AUTO_INCREMENT,
  task_id          VARCHAR(64)   DEFAULT NULL,
  group_key        VARCHAR(128)  NOT NULL,
  target_file_url  VARCHAR(1024) DEFAULT NULL,
  project          VARCHAR(255)  DEFAULT NULL,
  target_file      VARCHAR(1024) DEFAULT NULL,
  line_number      BIGINT        NOT NULL DEFAULT 0,
  reviewer         VARCHAR(128)  DEFAULT NULL,
  is_deleted       VARCHAR(1)    NOT NULL DEFAULT '0',
  assigned_to      VARCHAR(128)  DEFAULT NULL,
  summary          VARCHAR(512)  DEFAULT NULL,
  description      TEXT,
  type             VARCHAR(64)   DEFAULT NULL,
  severity         VARCHAR(64)   DEFAULT NULL,
  status           VARCHAR(64)   DEFAULT NULL,
  gmt_created      DATETIME      DEFAULT NULL,
  gmt_modified     DATETIME      DEFAULT NULL,
  PRIMARY KEY (review_id),
  KEY idx_review_issue_group (group_key, is_deleted, gmt_modified),
  KEY idx_review_issue_project (group_key, project)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tala_reviewer (
  reviewer_id      BIGINT        NOT NULL AUTO_INCREMENT,
  group_key        VARCHAR(128)  NOT NULL,
  reviewer_name    VARCHAR(128)  DEFAULT NULL,
  accountId        VARCHAR(128)  DEFAULT NULL,
  is_notify        VARCHAR(1)    DEFAULT '0',
  is_deleted       VARCHAR(1)    NOT NULL DEFAULT '0',
  gmt_created      DATETIME      DEFAULT NULL,
  gmt_modified     DATETIME      DEFAULT NULL,
  PRIMARY KEY (reviewer_id),
  KEY idx_reviewer_group (group_key, is_deleted)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tala_task (
  TASK_ID          VARCHAR(64)   NOT NULL,
  PROJECT_NAME     VARCHAR(255)  DEFAULT NULL,
  PROJECT_ID       VARCHAR(64)   DEFAULT NULL,
  INITIATOR        VARCHAR(128)  DEFAULT NULL,
  CODE_REVIEWERS   VARCHAR(1024) DEFAULT NULL,
  TASK_STATUS      INT           NOT NULL,
  REVIEW_SCOPE     TEXT,
  GMT_CREATED      DATETIME      DEFAULT NULL,
  GMT_MODIFIED     DATETIME      DEFAULT NULL,
  PRIMARY KEY (TASK_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SVN URLs (trunk/branch roots) of a task; only task_id and url, so the unqualified columns of
-- the task queries joined with this table stay unambiguous.
CREATE TABLE IF NOT EXISTS tala_svn (
  task_id          VARCHAR(64)   NOT NULL,
  url              VARCHAR(512)  NOT NULL,
  KEY idx_svn_task (task_id),
  KEY idx_svn_url (url)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
