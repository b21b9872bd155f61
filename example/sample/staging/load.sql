-- Replaces one year and region of the measurement table.
DELETE FROM measurement WHERE year = ${year} AND region = '${region}';
INSERT INTO measurement SELECT * FROM read_csv('measurement_${year}.csv') WHERE region = '${region}';
