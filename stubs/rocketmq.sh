#!/usr/bin/env bash
# Starts/stops the real Apache RocketMQ name server and broker (5.3.3 from Maven Central, resolved by
# stubs/rocketmq/pom.xml; not a stand-in) on loopback, for the service's RocketMQ mode and its test.
#   bash stubs/rocketmq.sh start|stop|status
# Name server 127.0.0.1:${RMQ_NAMESRV_PORT:-9876}, broker 127.0.0.1:${RMQ_BROKER_PORT:-10911} (also uses port-2 and port+1).
# Data and logs under ${RMQ_HOME:-/tmp/ocp-rocketmq}; the service selects RocketMQ mode with
#   rocketmq.name-server=127.0.0.1:9876 and rocketmq.producer.group=<group>.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
home="${RMQ_HOME:-/tmp/ocp-rocketmq}"
nport="${RMQ_NAMESRV_PORT:-9876}"
bport="${RMQ_BROKER_PORT:-10911}"
heap="${RMQ_HEAP:-256m}"
mkdir -p "$home/conf" "$home/logs" "$home/store"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

classpath() {
  cp="$home/classpath.txt"
  if [ ! -s "$cp" ]; then
    mvn -B -q -o -f "$here/rocketmq/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp" >/dev/null 2>&1 \
      || mvn -B -q -f "$here/rocketmq/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp" >"$home/logs/resolve.log" 2>&1 \
      || { cat "$home/logs/resolve.log"; exit 1; }
  fi
  cat "$cp"
}

start() {
  local cp; cp="$(classpath)"
  cd "$home"
  local jvm="-Xms$heap -Xmx$heap -XX:MaxDirectMemorySize=512m -Drocketmq.home.dir=$home -Duser.home=$home -Drocketmq.client.logRoot=$home/logs"
  if ! up "$nport"; then
    printf 'listenPort=%s\nbindAddress=127.0.0.1\n' "$nport" > "$home/conf/namesrv.conf"
    ROCKETMQ_HOME="$home" nohup java $jvm -cp "$cp" org.apache.rocketmq.namesrv.NamesrvStartup \
        -c "$home/conf/namesrv.conf" > "$home/logs/namesrv.out" 2>&1 &
    echo $! > "$home/namesrv.pid"
    for i in $(seq 1 60); do up "$nport" && break; sleep 1; done
    up "$nport" || { echo "name server did not start"; tail -50 "$home/logs/namesrv.out"; exit 1; }
  fi
  if ! up "$bport"; then
    cat > "$home/conf/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
bindAddress=127.0.0.1
listenPort=$bport
namesrvAddr=127.0.0.1:$nport
storePathRootDir=$home/store
storePathCommitLog=$home/store/commitlog
autoCreateTopicEnable=true
mappedFileSizeCommitLog=67108864
flushDiskType=ASYNC_FLUSH
CONF
    ROCKETMQ_HOME="$home" nohup java $jvm -cp "$cp" org.apache.rocketmq.broker.BrokerStartup \
        -c "$home/conf/broker.conf" > "$home/logs/broker.out" 2>&1 &
    echo $! > "$home/broker.pid"
    for i in $(seq 1 90); do up "$bport" && grep -q "boot success" "$home/logs/broker.out" && break; sleep 1; done
    up "$bport" || { echo "broker did not start"; tail -50 "$home/logs/broker.out"; exit 1; }
  fi
  echo "rocketmq up: name server 127.0.0.1:$nport, broker 127.0.0.1:$bport"
}

stop() {
  for p in broker namesrv; do
    if [ -f "$home/$p.pid" ]; then
      pid="$(cat "$home/$p.pid")"
      kill "$pid" 2>/dev/null || true
      for i in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      rm -f "$home/$p.pid"
    fi
  done
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  status) up "$nport" && up "$bport" && echo up || { echo down; exit 1; } ;;
  *) echo "usage: $0 start|stop|status"; exit 2 ;;
esac
