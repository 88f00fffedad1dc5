#!/usr/bin/env bash
# Starts the stand-in game server (stubs/server) and the MIDlet in MicroEmulator's window, pointed at it.
# Arguments go to Maven, e.g. ./play.sh -Dmicroemu.launcher=org.microemu.app.Headless -Dheadless=true
set -e
cd "$(dirname "$0")"
mvn -q compile
java -cp target/classes stubserver.StubServer &
server=$!
trap 'kill $server' EXIT
mvn -q exec:exec "$@"
