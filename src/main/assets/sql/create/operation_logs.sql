CREATE TABLE operation_logs (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	operation_id INTEGER,
	itemId INTEGER,
	keyItemId INTEGER,
	x_position INTEGER,
	y_position INTEGER,
	log_date INTEGER
);
