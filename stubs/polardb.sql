-- Stand-in for what PolarDB provides, loaded into PostgreSQL by stubs/start.sh (as postgres):
-- the internal database the job reads, its table-name meta table, a login role with REPLICATION
-- that owns a schema of its own name, and the publication Debezium uses.
SELECT 'CREATE DATABASE polardb_internal_dynamodb'
WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'polardb_internal_dynamodb')\gexec
\connect polardb_internal_dynamodb

DO $$
BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'polaruser') THEN
        CREATE ROLE polaruser LOGIN REPLICATION PASSWORD 'polarpass';
    END IF;
END
$$;
CREATE SCHEMA IF NOT EXISTS polaruser AUTHORIZATION polaruser;

-- PolarDB table name to the DynamoDB table name it stands for, when that name is over 63 characters
CREATE SCHEMA IF NOT EXISTS polar_dynamodb;
CREATE TABLE IF NOT EXISTS polar_dynamodb.polar_dynamodb_table_meta (
    postgres_table_name text PRIMARY KEY,
    dynamodb_table_name text NOT NULL
);
GRANT USAGE ON SCHEMA polar_dynamodb TO polaruser;
-- Here the user registers its own long names, which PolarDB would do itself
GRANT SELECT, INSERT, UPDATE, DELETE ON polar_dynamodb.polar_dynamodb_table_meta TO polaruser;

SELECT 'CREATE PUBLICATION dbz_publication FOR ALL TABLES'
WHERE NOT EXISTS (SELECT FROM pg_publication WHERE pubname = 'dbz_publication')\gexec
