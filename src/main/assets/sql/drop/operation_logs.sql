DROP TABLE IF EXISTS operation_logs;
