#!/bin/sh
# Creates the ERP stand-in: database sar_erp owned by user sar (password sar) on 127.0.0.1:5432,
# with schema.sql loaded (the gerente variant), or schema.sql then sig.sql with "sig" as argument.
# Drops and recreates both each time. Run as root on Debian with PostgreSQL 15.
# Seed for a hand run: PGPASSWORD=sar psql -h 127.0.0.1 -U sar -d sar_erp -f seed.sql
set -e
export PGOPTIONS="-c client_min_messages=warning"
cd "$(dirname "$0")"
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS sar_erp WITH (FORCE);
DROP ROLE IF EXISTS sar;
CREATE ROLE sar LOGIN PASSWORD 'sar';
CREATE DATABASE sar_erp OWNER sar;
SQL
export PGPASSWORD=sar
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U sar -d sar_erp -f schema.sql
if [ "$1" = sig ]; then
	psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U sar -d sar_erp -f sig.sql
fi
