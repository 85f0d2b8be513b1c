CREATE TABLE campaigns (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	code TEXT,
	title TEXT,
	body TEXT,
	url TEXT,
	notify_begin_date INTEGER,
	notify_end_date INTEGER,
	voice_type TEXT
);
