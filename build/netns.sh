#!/bin/bash
# Runs the given command inside a new network namespace: lo up and a veth pair with 10.77.0.1/24,
# so CameraService's HTTP server and JmDNS's multicast never reach this machine's real interfaces.
set -euo pipefail
user=""; [ "$(id -u)" = 0 ] || user="-r"
exec unshare $user -n bash -c '
  ip link set lo up
  ip link add veth0 type veth peer name veth1
  ip addr add 10.77.0.1/24 dev veth0
  ip link set veth1 up
  ip link set veth0 up
  ip route add 224.0.0.0/4 dev veth0
  exec "$@"' netns "$@"
