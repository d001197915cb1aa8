-- The tables of <filesDir>/SQLite/raldatro-v1.db that the export and replay workers read.
CREATE TABLE runs (
  id TEXT PRIMARY KEY NOT NULL,
  status TEXT NOT NULL,
  settings_json TEXT,
  summary_json TEXT
);
CREATE TABLE run_capture_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs (id),
  lifecycle_json TEXT,
  sensors_json TEXT
);
CREATE TABLE run_shadow_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs (id),
  evidence TEXT NOT NULL
);
CREATE TABLE run_active_engine_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs (id),
  evidence TEXT NOT NULL
);
CREATE TABLE calibration_replays (
  attempt_id TEXT PRIMARY KEY NOT NULL,
  account_id TEXT,
  environment TEXT,
  header TEXT NOT NULL,
  checkpoint TEXT,
  sealed INTEGER NOT NULL DEFAULT 0,
  finalized INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE calibration_replay_chunks (
  attempt_id TEXT NOT NULL REFERENCES calibration_replays (attempt_id),
  sequence INTEGER NOT NULL,
  observations TEXT NOT NULL,
  PRIMARY KEY (attempt_id, sequence)
);
CREATE TABLE sensor_gyro_payloads (
  id TEXT PRIMARY KEY NOT NULL,
  payload TEXT NOT NULL
);
