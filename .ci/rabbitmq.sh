#!/bin/bash
# Installs (Debian's rabbitmq-server), starts and prepares the local RabbitMQ that the tests and the example use.
set -e
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi
rabbitmqctl -q status >/dev/null 2>&1 || (rabbitmq-server -detached || service rabbitmq-server start)
for i in $(seq 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl await_startup
rabbitmqctl list_vhosts | grep -qx failover || rabbitmqctl add_vhost failover
rabbitmqctl set_permissions -p failover guest '.*' '.*' '.*'
