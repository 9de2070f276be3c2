#!/bin/sh
# Runs a command with a private MariaDB up (no service): database erp, user versatil / versatil,
# on 127.0.0.1:${ERP_PORT:-3307}, schema src/main/sql/erp.sql and data src/main/sql/erp_datos.sql.
# Usage: sh with-erp.sh mvn -B test. The server is stopped when the command ends; exits with its code.
set -e
export ERP_PORT="${ERP_PORT:-3307}"
# under /tmp, which the server's user can reach wherever the checkout lies; data/ belongs to that user
D=$(mktemp -d); chmod 755 "$D"; S=$D/data/sock
mariadb-install-db --no-defaults --user=mysql --datadir="$D/data" --auth-root-authentication-method=socket \
  --skip-test-db >"$D/install.log" 2>&1 || { cat "$D/install.log"; exit 1; }
mariadbd --no-defaults --user=mysql --datadir="$D/data" --socket="$S" --port="$ERP_PORT" --bind-address=127.0.0.1 \
  --pid-file="$D/data/pid" --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci 2>"$D/server.log" &
M=$!
trap 'kill $M 2>/dev/null && wait $M 2>/dev/null; rm -rf "$D"' EXIT
trap 'exit 130' INT TERM
i=0
until mariadb-admin --no-defaults -S "$S" ping >/dev/null 2>&1; do
  i=$((i + 1)); sleep 0.5
  if [ $i -gt 120 ] || ! kill -0 $M 2>/dev/null; then cat "$D/server.log"; echo "MariaDB did not start" >&2; exit 1; fi
done
SQL="mariadb --no-defaults -S $S --default-character-set=utf8mb4"
$SQL <<Q
CREATE DATABASE erp CHARACTER SET utf8mb4;
CREATE USER 'versatil'@'127.0.0.1' IDENTIFIED BY 'versatil';
CREATE USER 'versatil'@'localhost' IDENTIFIED BY 'versatil';
GRANT ALL PRIVILEGES ON erp.* TO 'versatil'@'127.0.0.1', 'versatil'@'localhost';
Q
for f in src/main/sql/erp.sql src/main/sql/erp_datos.sql; do
  if [ -f "$f" ]; then $SQL erp <"$f"; fi
done
set +e
"$@"
