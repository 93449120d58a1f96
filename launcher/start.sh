#!/usr/bin/env bash
# Starts the app in Robolectric: bash launcher/start.sh [--sdk N] [text file to open]; actions are read from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/launcher-cp.txt >&2
cp="target/launcher-classes:target/test-classes:target/classes:$(cat target/launcher-cp.txt)"
javac -nowarn -encoding UTF-8 -d target/launcher-classes -cp "$cp" launcher/Launcher.java >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "$cp" Launcher "$@"
