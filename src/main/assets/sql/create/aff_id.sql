CREATE TABLE aff_id (
	aff_id TEXT
);
