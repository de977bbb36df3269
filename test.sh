#!/usr/bin/env bash
# Builds the program (target/herc.jar) and runs its tests. What the tests need is installed and
# started when it is missing: pcscd with the vsmartcard-vpcd driver (the virtual readers) and Xvfb
# (the windows). What this script started, it stops.
set -eu
cd "$(dirname "$0")"
if ! command -v pcscd >/dev/null || ! command -v Xvfb >/dev/null || [ ! -e /usr/lib/pcsc/drivers/serial/libifdvpcd.so ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q pcscd vsmartcard-vpcd xvfb
fi
started=()
trap 'for pid in "${started[@]}"; do kill "$pid" 2>/dev/null || true; done' EXIT
if ! pgrep -x pcscd >/dev/null; then
	pcscd --foreground &
	started+=($!)
	for i in $(seq 20); do [ -S /run/pcscd/pcscd.comm ] && break; sleep 0.5; done
	sleep 1
fi
if [ -z "${DISPLAY:-}" ]; then
	display=99
	while [ -e /tmp/.X$display-lock ]; do display=$((display + 1)); done
	Xvfb :$display -screen 0 1280x1024x24 &
	started+=($!)
	export DISPLAY=:$display
	sleep 1
fi
mvn -B package
