CREATE TABLE image_caches (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	file_name TEXT,
	binary_code BLOB,
	create_date INTEGER
);
