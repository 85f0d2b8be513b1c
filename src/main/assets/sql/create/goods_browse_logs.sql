CREATE TABLE goods_browse_logs (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	goods_id INTEGER,
	thumbnail_url TEXT,
	item_url TEXT,
	page_id INTEGER,
	log_date INTEGER
);
