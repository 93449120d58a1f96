#!/usr/bin/env bash
# Runs the README's example of the util library in Robolectric: bash launcher/example.sh [map PNG to write]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/launcher-cp.txt >&2
cp="target/launcher-classes:target/test-classes:target/classes:$(cat target/launcher-cp.txt)"
javac -nowarn -encoding UTF-8 -d target/launcher-classes -cp "$cp" launcher/Example.java >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$cp" Example "$(realpath -m "${1:-map.png}")"
