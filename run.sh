#!/usr/bin/env bash
# Starts the game or the stand-in servers (see README.md).
#   ./run.sh servers    the stand-in front end, game server and HTTP proxy on 127.0.0.1:19001-19003
#   ./run.sh swing      the MIDlet in MicroEmulator's Swing window (240x320; under Xvfb without a display)
#   ./run.sh headless   the MIDlet in MicroEmulator without a window; reads key codes from standard input
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q package -DskipTests
mvn -B -ntp -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
# The emulator with the stand-in messaging connections (stubs/wma, built into target/classes).
CP="$(cat target/emulator.cp):target/classes"
case "${1:-}" in
    servers)
        exec java -cp target/test-classes standin.StandInServers ;;
    swing)
        RUN=(java -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/midlet-client-1.0.jar start.StartGame)
        if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 480x640x24" "${RUN[@]}"; else exec "${RUN[@]}"; fi ;;
    headless)
        exec java -Djava.awt.headless=true -Dsun.reflect.inflationThreshold=2147483647 -cp "$CP:target/test-classes" host.HeadlessHost target/midlet-client-1.0.jar ;;
    *)
        echo "usage: $0 servers|swing|headless" >&2; exit 2 ;;
esac
