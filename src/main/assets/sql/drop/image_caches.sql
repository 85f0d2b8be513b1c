DROP TABLE IF EXISTS image_caches;
