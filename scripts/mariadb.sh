#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on loopback with its data
# folder under target/, waits until it answers, and creates the accounts the code logs in with.
# Running it twice does no harm. Port: DB_PORT (default 3307, the pom's db.port); folder: DB_DIR.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
port=${DB_PORT:-3307}
dir=${DB_DIR:-$top/target/mariadb}
sock="$dir/mysqld.sock"

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi

client() { mariadb --protocol=socket -S "$sock" -uroot "$@"; }

if ! client -e 'select 1' >/dev/null 2>&1; then
  mkdir -p "$dir"
  if [ ! -d "$dir/data/mysql" ]; then
    mariadb-install-db --no-defaults --datadir="$dir/data" --user=root --auth-root-authentication-method=socket >"$dir/install.log" 2>&1
  fi
  # lower_case_table_names=1: the code's SQL names tables in more than one case.
  nohup /usr/sbin/mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$sock" \
    --pid-file="$dir/mysqld.pid" --port="$port" --bind-address=127.0.0.1 \
    --lower-case-table-names=1 --sql-mode=NO_ENGINE_SUBSTITUTION --max-connections=500 \
    --log-error="$dir/error.log" >/dev/null 2>&1 &
  for i in $(seq 1 60); do
    client -e 'select 1' >/dev/null 2>&1 && break
    sleep 1
  done
fi
client -e 'select 1' >/dev/null

# PersistencyManagerV2's current admin and operational accounts, under the stored forms that
# AmaCrypt hands back, and the account Step1Handler connects with.
account() {
  client -e "CREATE USER IF NOT EXISTS '$1'@'localhost' IDENTIFIED BY '$2';
             CREATE USER IF NOT EXISTS '$1'@'127.0.0.1' IDENTIFIED BY '$2';
             GRANT ALL PRIVILEGES ON *.* TO '$1'@'localhost' WITH GRANT OPTION;
             GRANT ALL PRIVILEGES ON *.* TO '$1'@'127.0.0.1' WITH GRANT OPTION;"
}
account 0gW3bXUYNEDiPsIrcXLRBg YXJtPkG-GRUIoqIfhPAIoA
account vk8PsXCj7kOX1JiuRiZYhw hoyJqrkPPijGpn6gtsey2f
account amadeus '<db-password>'
echo "MariaDB answers on 127.0.0.1:$port"
