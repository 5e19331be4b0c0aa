-- PostgreSQL schema for requests, acknowledgements and logs. Re-runnable: every table is dropped first.
-- Request times (creation, scheduled execution, completion) are microseconds since the epoch.

DROP TABLE IF EXISTS response_file CASCADE;
DROP TABLE IF EXISTS acknowledgement CASCADE;
DROP TABLE IF EXISTS scheduled_job_mappings CASCADE;
DROP TABLE IF EXISTS scheduled_job_ids CASCADE;
DROP TABLE IF EXISTS request CASCADE;
DROP TABLE IF EXISTS state CASCADE;
DROP TABLE IF EXISTS edds_server_logs CASCADE;
DROP TABLE IF EXISTS edds_web_server_logs CASCADE;
DROP TABLE IF EXISTS delivery_manager_logs CASCADE;
DROP TABLE IF EXISTS farc_subscription CASCADE;
DROP TABLE IF EXISTS fs_subscription CASCADE;

-- The states a request can be in; DaoAccess.init() checks every name against the model State enum.
CREATE TABLE state (
    id   VARCHAR(64) PRIMARY KEY,
    name VARCHAR(64) NOT NULL UNIQUE
);

INSERT INTO state (id, name) VALUES
    ('SUBMITTED', 'SUBMITTED'),
    ('QUEUED', 'QUEUED'),
    ('ACTIVE', 'ACTIVE'),
    ('SUSPENDED', 'SUSPENDED'),
    ('CANCELED', 'CANCELED'),
    ('SERVER_COMPLETED', 'SERVER_COMPLETED'),
    ('DELIVERED', 'DELIVERED'),
    ('DELIVERED_PARTIAL_RESULTS', 'DELIVERED_PARTIAL_RESULTS'),
    ('DELIVERED_RESP_DELETED', 'DELIVERED_RESP_DELETED'),
    ('COMPLETED_NO_RESULTS', 'COMPLETED_NO_RESULTS'),
    ('ERROR_ACCESS_DENIED', 'ERROR_ACCESS_DENIED'),
    ('ERROR_DELIVERY', 'ERROR_DELIVERY'),
    ('ERROR_INVALID_REQUEST', 'ERROR_INVALID_REQUEST'),
    ('ERROR_LIMIT_EXCEEDED', 'ERROR_LIMIT_EXCEEDED'),
    ('ERROR_LOCALLY_DELIVERED', 'ERROR_LOCALLY_DELIVERED'),
    ('ERROR_SERVER_NOT_AVAILABLE', 'ERROR_SERVER_NOT_AVAILABLE'),
    ('ERROR_UNKNOWN', 'ERROR_UNKNOWN');

-- One row per request; id is the tracking number. raw_request (the request XML) and error are the
-- large columns, read and written only by the WithBLOBs statements.
CREATE TABLE request (
    id                       SERIAL PRIMARY KEY,
    request_id               VARCHAR(255) NOT NULL,
    request_type             VARCHAR(64) NOT NULL,
    request_sub_type         VARCHAR(128),
    mission                  VARCHAR(255),
    domain                   VARCHAR(255),
    datasource               VARCHAR(128),
    username                 VARCHAR(255) NOT NULL,
    user_role                VARCHAR(255),
    priority                 INTEGER,
    current_state            VARCHAR(64) NOT NULL,
    creation_time            BIGINT NOT NULL,
    scheduled_execution_time BIGINT NOT NULL,
    completion_time          BIGINT,
    size_of_data             INTEGER,
    attempts_count           INTEGER,
    samples_count            INTEGER,
    filtered_samples_count   INTEGER,
    raw_request              TEXT,
    error                    TEXT
);

CREATE INDEX request_request_id_idx ON request (request_id);
CREATE INDEX request_username_idx ON request (username);
CREATE INDEX request_mission_idx ON request (mission);
CREATE INDEX request_scheduled_execution_time_idx ON request (scheduled_execution_time);

-- A group id for the requests one schedule was split into, and the mapping of each such request
-- (by tracking number) to its group.
CREATE TABLE scheduled_job_ids (
    id SERIAL PRIMARY KEY
);

CREATE TABLE scheduled_job_mappings (
    scheduled_job_id INTEGER NOT NULL REFERENCES scheduled_job_ids (id) ON DELETE CASCADE,
    request_id       INTEGER NOT NULL REFERENCES request (id) ON DELETE CASCADE,
    PRIMARY KEY (scheduled_job_id, request_id)
);

-- The acknowledgement of a request, stored as XML, one per request row.
CREATE TABLE acknowledgement (
    tracking_num INTEGER PRIMARY KEY REFERENCES request (id) ON DELETE CASCADE,
    ack          TEXT NOT NULL
);

-- The response files of a request, one row per file name.
CREATE TABLE response_file (
    tracking_num INTEGER NOT NULL REFERENCES request (id) ON DELETE CASCADE,
    file_name    VARCHAR(1024) NOT NULL,
    size         BIGINT,
    status       VARCHAR(64),
    checksum     BIGINT,
    error        TEXT,
    PRIMARY KEY (tracking_num, file_name)
);

-- Log tables, one per source.
CREATE TABLE edds_server_logs (
    log_id       SERIAL PRIMARY KEY,
    log_date     TIMESTAMP NOT NULL,
    log_level    VARCHAR(16),
    location     VARCHAR(1024),
    message      TEXT,
    stack_trace  TEXT,
    mission_name VARCHAR(255),
    request_id   VARCHAR(255)
);

CREATE INDEX edds_server_logs_log_date_idx ON edds_server_logs (log_date);

CREATE TABLE edds_web_server_logs (
    log_id      SERIAL PRIMARY KEY,
    log_date    TIMESTAMP NOT NULL,
    log_level   VARCHAR(16),
    location    VARCHAR(1024),
    message     TEXT,
    stack_trace TEXT
);

CREATE INDEX edds_web_server_logs_log_date_idx ON edds_web_server_logs (log_date);

CREATE TABLE delivery_manager_logs (
    log_id      SERIAL PRIMARY KEY,
    log_date    TIMESTAMP NOT NULL,
    log_level   VARCHAR(16),
    location    VARCHAR(1024),
    message     TEXT,
    stack_trace TEXT
);

CREATE INDEX delivery_manager_logs_log_date_idx ON delivery_manager_logs (log_date);

-- Subscriptions, keyed by a string id; a null column matches any value in the general selections.
CREATE TABLE farc_subscription (
    id          VARCHAR(255) PRIMARY KEY,
    mission     VARCHAR(255),
    domain      VARCHAR(255),
    data_source VARCHAR(128),
    file_type   VARCHAR(128)
);

CREATE TABLE fs_subscription (
    id          VARCHAR(255) PRIMARY KEY,
    mission     VARCHAR(255),
    domain      VARCHAR(255),
    data_source VARCHAR(128),
    folder      VARCHAR(1024)
);
