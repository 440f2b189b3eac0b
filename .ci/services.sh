#!/usr/bin/env bash
# Installs (Debian packages) and starts on loopback what the service and its tests need: MariaDB, Redis, memcached.
set -e
need=""
command -v mariadbd >/dev/null || need="$need mariadb-server"
command -v redis-server >/dev/null || need="$need redis-server"
command -v memcached >/dev/null || need="$need memcached"
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS calnotor_ocp; CREATE USER IF NOT EXISTS 'ocp'@'localhost' IDENTIFIED BY 'ocp'; CREATE USER IF NOT EXISTS 'ocp'@'127.0.0.1' IDENTIFIED BY 'ocp'; GRANT ALL ON *.* TO 'ocp'@'localhost'; GRANT ALL ON *.* TO 'ocp'@'127.0.0.1'; FLUSH PRIVILEGES;"
mariadb < "$(dirname "$0")/../stubs/db/dbusrpub.sql"  # stand-in for the platform's public database DBUSRPUB
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --dir /tmp --daemonize yes >/dev/null
pgrep -x memcached >/dev/null || memcached -u nobody -l 127.0.0.1 -p 11211 -d
