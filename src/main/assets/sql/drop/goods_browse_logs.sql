DROP TABLE IF EXISTS goods_browse_logs;
